package com.teltelix.adbserverlibs.model;

/**
 * A running process with the details of its first package.
 */
public class ProcessEntity extends PackageEntity {
    public String processName;
    public int pid;
    public int uid;
}
