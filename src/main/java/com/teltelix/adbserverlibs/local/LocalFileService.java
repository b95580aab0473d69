package com.teltelix.adbserverlibs.local;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists folders of the device's storage.
 */
public class LocalFileService {

    private LocalFileService() {
    }

    public static LocalFileService create(Context context) {
        return new LocalFileService();
    }

    /**
     * Hands the folder's entries, sorted by name, to the callback; a path that is not a readable
     * folder gives an empty list.
     */
    public void listFiles(LocalFileEntity folder, FileListCallback callback) {
        List<LocalFileEntity> entries = new ArrayList<>();
        File[] children = new File(folder.path).listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                entries.add(new LocalFileEntity(child.getPath(), folder.type));
            }
        }
        callback.onFiles(entries);
    }
}
