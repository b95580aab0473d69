package com.teltelix.adbserverlibs.model;

/**
 * Details of one package, with its storage sizes in bytes (-1 when unknown).
 */
public class AppInfo {
    public String appName;
    public String packageName;
    public String versionName;
    public int versionCode;
    public boolean enable;
    public boolean suspended;
    public int targetSdkVersion;
    public int compileSdk;
    public String compileSdkVersionCodename;
    public int minSdkVersion;
    public String dataPath;
    public String nativeLibraryDir;
    public int uid;
    public boolean isSystemApp;
    public boolean isHasLauncherActivity;
    public String apkInstallPath;
    public long apkSize;
    public long firstInstallTime;
    public long lastUpdateTime;
    public String launcherActivity;
    public String installSource;
    public long allAppSize;
    public long appSize;
    public long dataSize;
    public long cacheSize;
}
