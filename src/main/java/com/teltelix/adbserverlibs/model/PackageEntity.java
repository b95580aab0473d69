package com.teltelix.adbserverlibs.model;

/**
 * One installed package as the application lists show it.
 */
public class PackageEntity {
    public String packageName;
    public String appName;
    public boolean isLauncherAvailable;
    public boolean isSystemApp;
    public boolean persistent;
    public boolean enable;
    public boolean suspended;
    public String versionName;
    public int versionCode;
    public String iconUrl;
    public String apkInstallPath;
    public long firstInstallTime;
    public long lastUpdateTime;
}
