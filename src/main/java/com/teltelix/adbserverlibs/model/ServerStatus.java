package com.teltelix.adbserverlibs.model;

/**
 * Start result printed as StartStatus:{json}.
 */
public class ServerStatus {
    public boolean isRunning;
    public String serverPort;
}
