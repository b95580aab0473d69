package com.teltelix.adbserverlibs.local;

import java.io.File;

/**
 * A file or folder on the device. type tells where it lives: 1 is the device's own storage.
 */
public class LocalFileEntity {
    public String path;
    public int type;
    public String name;
    public boolean isDirectory;
    public long size;
    public long lastModified;

    public LocalFileEntity(String path, int type) {
        File file = new File(path);
        this.path = path;
        this.type = type;
        this.name = file.getName();
        this.isDirectory = file.isDirectory();
        this.size = file.isFile() ? file.length() : 0;
        this.lastModified = file.lastModified();
    }
}
