package com.teltelix.adbserverlibs.features;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.teltelix.adbserverlibs.local.LocalFileEntity;

import java.io.File;

/**
 * Opens things on the device's screen.
 */
public abstract class DeviceLauncher {

    public static class FileLauncher {

        /**
         * Starts the app that views the file's MIME type (by its extension, any type when unknown).
         */
        public static void open(Context context, LocalFileEntity entity) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(entity.path)).toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(entity.path)), mimeType == null ? "*/*" : mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
    }
}
