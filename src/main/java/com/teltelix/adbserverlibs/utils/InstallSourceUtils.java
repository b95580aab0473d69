package com.teltelix.adbserverlibs.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Which package installed an app.
 */
public abstract class InstallSourceUtils {

    /**
     * The installer's package name, or null when the app was not installed by a store.
     */
    public static String getInstallSource(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
        }
        return pm.getInstallerPackageName(packageName);
    }
}
