/*
 * Reports a package's code, data and cache byte counts through a callback, using
 * StorageStatsManager on API 26 and above and a reflective getPackageSizeInfo call on older
 * releases. On the newer path the callback runs before queryPackageSize returns. On the older path
 * it runs whenever the system invokes the observer. Exceptions on either path are routed to
 * onError instead of being thrown.
 */
package com.teltelix.adbserverlibs.utils;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 包大小查询工具类
 * 优先使用 StorageStatsManager API 查询
 *
 */
public abstract class PackageSizeUtils {
    
    /**
     * Sizes are in bytes. If onSizeReady throws on the API 26+ path, the catch there also calls
     * onError.
     */
    public interface PackageSizeCallback {
        void onSizeReady(long appSize, long dataSize, long cacheSize);
        void onError(Exception e);
    }
    
    /**
     * 获取指定包的存储占用，结果通过回调返回
     * 优先使用 StorageStatsManager API（用于 Android 8.0+）
     * 
     * @param packageName 包名
     * @param callback 结果回调
     */
    public static void queryPackageSize(final Context context, final String packageName, final PackageSizeCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+ 使用 StorageStatsManager
            try {
                StorageStatsManager statsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                // The storage volume is found from the files directory of a context obtained for
                // the target package, so stats are queried on the volume holding that package's
                // data.
                Context pkgContext = ContextProvider.ContextResolver.resolve(packageName);
                UUID uuid = storageManager.getUuidForPath(pkgContext.getFilesDir());
                // Stats are for the current process's user only.
                StorageStats stats = statsManager.queryStatsForPackage(uuid, packageName, Process.myUserHandle());
                callback.onSizeReady(stats.getAppBytes(), stats.getDataBytes(), stats.getCacheBytes());
            } catch (Exception e) {
                callback.onError(e);
            }
        } else {
            // Android 7.1 及以下版本使用反射
            try {
                PackageManager pm = context.getPackageManager();
                // Looked up by name on the runtime PackageManager class, so a missing method
                // surfaces as an exception passed to onError.
                Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                getPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                        if (succeeded) {
                            // codeSize is reported as the appSize argument.
                            callback.onSizeReady(pStats.codeSize, pStats.dataSize, pStats.cacheSize);
                        } else {
                            callback.onError(new Exception("getPackageSizeInfo failed"));
                        }
                    }
                });
            } catch (Exception e) {
                callback.onError(e);
            }
        }
    }
}
