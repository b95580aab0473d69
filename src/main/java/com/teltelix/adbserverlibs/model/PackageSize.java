package com.teltelix.adbserverlibs.model;

/**
 * A package's storage in bytes: the total and its app, data and cache parts.
 */
public class PackageSize {
    public long allAppSize;
    public long appSize;
    public long dataSize;
    public long cacheSize;

    public PackageSize(long allAppSize, long appSize, long dataSize, long cacheSize) {
        this.allAppSize = allAppSize;
        this.appSize = appSize;
        this.dataSize = dataSize;
        this.cacheSize = cacheSize;
    }
}
