package com.teltelix.adbserverlibs.model;

/**
 * Upload and download speed in bytes per second, with their formatted text.
 */
public class NetworkSpeed {
    public float uploadSpeed;
    public float downloadSpeed;
    public String formattedUploadSpeed;
    public String formattedDownloadSpeed;

    @Override
    public String toString() {
        return "upload=" + formattedUploadSpeed + ", download=" + formattedDownloadSpeed;
    }
}
