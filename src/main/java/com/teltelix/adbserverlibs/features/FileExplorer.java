package com.teltelix.adbserverlibs.features;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.teltelix.adbserverlibs.utils.ContextProvider;

/**
 * Shows folders in the device's file manager.
 */
public abstract class FileExplorer {

    public static class ExplorerLauncher {

        /**
         * Opens the folder, a path under /sdcard, as a document of the primary shared storage.
         */
        public static void open(String path) {
            String relative = path.replaceFirst("^(/sdcard|/storage/emulated/0)/?", "");
            Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + relative);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextProvider.ContextResolver.getContext().startActivity(intent);
        }
    }
}
