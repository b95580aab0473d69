/*
 * Answers questions about an installed package, given a PackageInfo or a package name: whether it
 * is a system app, its APK path, its version, its icon and how to launch it. getIconDrawable feeds
 * getIconBitmap, and isLaunchable pairs a standard launcher lookup with a leanback (TV) launcher
 * lookup. The class holds no state, and each PackageInfo accessor returns false, an empty string
 * or 0 when given null.
 */
package com.teltelix.adbserverlibs.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public abstract class PackageUtil {

    /**
     * True when either flag is set, so a preinstalled app that was later updated still counts as a
     * system app; null input gives false.
     */
    public static boolean isSystemApp(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return false;
        }
        return ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                || ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
    }

    public static String getApkPath(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.applicationInfo.sourceDir;
    }

    /**
     * A BitmapDrawable hands back its own bitmap as is; any other drawable, such as a vector icon,
     * is drawn onto a new ARGB_8888 bitmap sized to its intrinsic width and height. No icon gives
     * null.
     */
    public static Bitmap getIconBitmap(Context context, String packageName) {
        Drawable drawable = getIconDrawable(context, packageName);
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();

            return bitmap;
        }
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Tries three sources in order and returns the first icon found, or null if all fail. First
     * come the target package's own resources at fixed densities, then loadIcon through the target
     * package's PackageManager, then loadIcon through the caller's PackageManager. The method is
     * synchronized on the class, so concurrent lookups run one at a time.
     */
    public synchronized static Drawable getIconDrawable(Context context, String packageName) {
        PackageManager pm = null;
        Context packageContext = null;
        try {
            // CONTEXT_IGNORE_SECURITY lets the caller load another package's resources; if the
            // package is missing, packageContext stays null and the first two stages are skipped.
            packageContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            pm = packageContext.getPackageManager();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageContext != null) {
            try {
                PackageInfo info = pm.getPackageInfo(packageName, 0);

                // 从高到低依次尝试各密度的图标
                int[] dpi = new int[]{DisplayMetrics.DENSITY_XXXHIGH, DisplayMetrics.DENSITY_XXHIGH,
                        DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_TV};
                // The first density that yields a non-null drawable wins, so a package with a 640
                // dpi icon returns it before 480 is tried; a density with no matching resource is
                // caught and the loop moves on.
                for (int currentDpi : dpi) {
                    try {
                        Resources res = packageContext.getResources();
                        Drawable iconDrawable = res.getDrawableForDensity(info.applicationInfo.icon, currentDpi);
                        if (iconDrawable != null) {
                            return iconDrawable;
                        }
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            // Reached when no density produced an icon, or when getPackageInfo failed, because the
            // outer catch swallows every exception from the density stage.
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);

                return appInfo.loadIcon(pm);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        try {
            PackageManager pm2 = context.getPackageManager();
            ApplicationInfo appInfo2 = pm2.getApplicationInfo(packageName, 0);

            return appInfo2.loadIcon(pm2);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }

        return null;
    }

    /**
     * Resolves an ACTION_MAIN activity in the leanback launcher category, limited to the given
     * package; null means the package has no TV launch entry.
     */
    public static ResolveInfo resolveLeanbackLauncher(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent searchIntent = new Intent(Intent.ACTION_MAIN);
        searchIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        searchIntent.setPackage(packageName);
        return pm.resolveActivity(searchIntent, PackageManager.MATCH_ALL
                | PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS);
    }

    public static int getVersionCode(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return 0;
        }
        return packageInfo.versionCode;
    }

    public static ResolveInfo resolveLauncher(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent searchIntent = new Intent(Intent.ACTION_MAIN);
        searchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        searchIntent.setPackage(packageName);
        return pm.resolveActivity(searchIntent, PackageManager.MATCH_ALL
                | PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS);
    }

    public static String getVersionName(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.versionName;
    }

    /**
     * Both lookups always run, and the package counts as launchable if it has either a standard or
     * a leanback launcher activity.
     */
    public static boolean isLaunchable(Context context, String packageName) {
        ResolveInfo mainresolveInfo = resolveLauncher(context, packageName);
        ResolveInfo leanbackresolveInfo = resolveLeanbackLauncher(context, packageName);
        return mainresolveInfo != null || leanbackresolveInfo != null;
    }

    /**
     * Prefers the standard launcher intent and falls back to the leanback one, returning null when
     * the package has neither.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (mainIntent != null) {
            return mainIntent;
        }
        Intent launchIntent = context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            return launchIntent;
        }
        return null;
    }
}
