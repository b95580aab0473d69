package com.teltelix.adbserverlibs.local;

import java.util.List;

/**
 * Receives the entries of a listed folder.
 */
public interface FileListCallback {
    void onFiles(List files);
}
