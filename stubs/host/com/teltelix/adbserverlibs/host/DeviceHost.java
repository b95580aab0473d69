/*
 * Stand-in for the phone that runs the server under app_process: a Robolectric sandbox (SDK 35)
 * gives the Android framework, set up with a few installed packages, running processes, storage
 * stats and files under /sdcard, and the device paths the server names are made on this machine.
 * Usage: DeviceHost <serverPort> <timeoutMillis> <apiKey>, handed on to Main.main inside the
 * sandbox (through a system property, since the sandbox has its own class loader).
 * The framework follows the shell tools: what pm and am change under $DEVICE_STATE/pkg/ (disabled,
 * suspended, uninstalled, stopped) is applied to the package and activity managers, and the start
 * command feeds this machine's byte counters (/proc/net/dev) into TrafficStats.
 */
package com.teltelix.adbserverlibs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.teltelix.adbserverlibs.Main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {

    private static final String ARGS_PROPERTY = "deviceHost.args";
    /** The installed packages: a launchable app, an app with a boot receiver, a system app. */
    public static final String NOTES = "com.example.notes";
    public static final String ALARM = "com.example.alarm";
    public static final String SYSTEM_CLOCK = "com.android.deskclock";
    private static final long POLL_MILLIS = 200;
    private static Thread stateSync;

    public static void main(String[] args) {
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        Result result = JUnitCore.runClasses(DeviceHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Makes the device's storage folders and files, resets the shell tools' state and installs
     * the packages: one with a launcher activity, one with a boot receiver and a system app.
     */
    public static void setUpDevice() throws IOException, InterruptedException {
        if (stateSync != null) {
            stateSync.interrupt();
            stateSync.join();
        }
        new File("/sdcard").mkdirs();
        new File("/data/local/tmp").mkdirs();
        File state = new File(System.getenv().getOrDefault("DEVICE_STATE", "/data/local/tmp/.device"));
        deleteRecursively(state);
        state.mkdirs();

        Application context = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        install(context, packages, NOTES, "Notes", 0, 0xFF1565C0);
        install(context, packages, ALARM, "Alarm", 0, 0xFFC62828);
        install(context, packages, SYSTEM_CLOCK, "Clock", ApplicationInfo.FLAG_SYSTEM, 0xFF6A1B9A);
        ComponentName launcher = new ComponentName(NOTES, NOTES + ".MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        ComponentName boot = new ComponentName(ALARM, ALARM + ".BootReceiver");
        packages.addReceiverIfNotPresent(boot);
        packages.addIntentFilterForReceiver(boot, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        Files.write(new File(state, "packages").toPath(),
                (NOTES + "\n" + ALARM + "\n" + SYSTEM_CLOCK + "\n").getBytes(StandardCharsets.UTF_8));

        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(process(NOTES, 2001, NOTES));
        processes.add(process(ALARM + ":remote", 2002, ALARM));
        processes.add(process(ALARM, 2003, ALARM));
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(new ArrayList<>(processes));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 3L << 29;
        memory.threshold = 1L << 28;
        shadowOf(activityManager).setMemoryInfo(memory);

        StorageStatsManager statsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        ShadowStorageStatsManager stats = shadowOf(statsManager);
        stats.addStorageStats(StorageManager.UUID_DEFAULT, NOTES, Process.myUserHandle(), storageStats(4_000_000, 2_000_000, 500_000));
        stats.addStorageStats(StorageManager.UUID_DEFAULT, ALARM, Process.myUserHandle(), storageStats(1_000_000, 300_000, 20_000));
        stats.addStorageStats(StorageManager.UUID_DEFAULT, SYSTEM_CLOCK, Process.myUserHandle(), storageStats(8_000_000, 100_000, 0));
        ShadowStatFs.registerStats(Environment.getDataDirectory().getPath(), 1_000_000, 400_000, 400_000);

        new File("/sdcard/Documents").mkdirs();
        new File("/sdcard/Pictures").mkdirs();
        new File("/sdcard/Download").mkdirs();
        Files.write(new File("/sdcard/Documents/notes.txt").toPath(), "A text file on the device.\n".getBytes(StandardCharsets.UTF_8));
        Bitmap photo = solid(32, 0xFFF9A825);
        try (OutputStream out = new FileOutputStream("/sdcard/Pictures/photo.png")) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowMediaMetadataRetriever.addFrame("/sdcard/Pictures/photo.png", 0, photo);
        Files.copy(new File("stubs/device/sample.apk").toPath(), new File("/sdcard/Download/sample.apk").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        stateSync = poll(() -> followShellState(state, packages, activityManager, processes));
    }

    /** Runs the task every POLL_MILLIS on a daemon thread until it is interrupted. */
    private static Thread poll(Runnable task) {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    task.run();
                    Thread.sleep(POLL_MILLIS);
                }
            } catch (InterruptedException e) {
                // stopped for the next device set-up
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Applies the package states that pm and am keep under $DEVICE_STATE/pkg/ to the framework: a
     * disabled package is not enabled, a suspended one has FLAG_SUSPENDED, an uninstalled one is
     * removed and a stopped one's processes leave the running list.
     */
    private static void followShellState(File state, ShadowPackageManager packages, ActivityManager activityManager,
                                         List<ActivityManager.RunningAppProcessInfo> processes) {
        for (String name : new String[]{NOTES, ALARM, SYSTEM_CLOCK}) {
            File pkg = new File(state, "pkg/" + name);
            PackageInfo info = packages.getInternalMutablePackageInfo(name);
            if (info == null) {
                continue;
            }
            if (new File(pkg, "uninstalled").exists()) {
                packages.removePackage(name);
                continue;
            }
            info.applicationInfo.enabled = !new File(pkg, "disabled").exists();
            if (new File(pkg, "suspended").exists()) {
                info.applicationInfo.flags |= ApplicationInfo.FLAG_SUSPENDED;
            } else {
                info.applicationInfo.flags &= ~ApplicationInfo.FLAG_SUSPENDED;
            }
            if (new File(pkg, "stopped").exists()
                    && processes.removeIf(process -> Arrays.asList(process.pkgList).contains(name))) {
                shadowOf(activityManager).setProcesses(new ArrayList<>(processes));
            }
        }
    }

    /** Sets TrafficStats' totals to the bytes that this machine's interfaces moved since the start. */
    private static Thread feedTrafficStats() throws IOException {
        long[] start = readNetDev();
        return poll(() -> {
            try {
                long[] now = readNetDev();
                ShadowTrafficStats.setTotalRxBytes((int) (now[0] - start[0]));
                ShadowTrafficStats.setTotalTxBytes((int) (now[1] - start[1]));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Received and sent bytes of all interfaces in /proc/net/dev. */
    private static long[] readNetDev() throws IOException {
        long[] totals = new long[2];
        for (String line : Files.readAllLines(new File("/proc/net/dev").toPath())) {
            String[] fields = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
            if (line.contains(":") && fields.length > 8) {
                totals[0] += Long.parseLong(fields[0]);
                totals[1] += Long.parseLong(fields[8]);
            }
        }
        return totals;
    }

    private static void install(Context context, ShadowPackageManager packages, String name, String label, int flags, int color) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.firstInstallTime = 1_700_000_000_000L;
        info.lastUpdateTime = 1_700_000_000_000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        info.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        info.applicationInfo.dataDir = new File(Environment.getDataDirectory(), "data/" + name).getPath();
        packages.installPackage(info);
        packages.setUnbadgedApplicationIcon(name, new BitmapDrawable(context.getResources(), solid(48, color)));
    }

    private static Bitmap solid(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static ActivityManager.RunningAppProcessInfo process(String processName, int pid, String packageName) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(processName, pid, null);
        info.pkgList = new String[]{packageName};
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return info;
    }

    /** StorageStats has no public setters; the framework fills its fields. */
    private static StorageStats storageStats(long code, long data, long cache) {
        StorageStats stats = new StorageStats();
        setLong(stats, "codeBytes", code);
        setLong(stats, "dataBytes", data);
        setLong(stats, "cacheBytes", cache);
        return stats;
    }

    private static void setLong(Object target, String name, long value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    @Test
    public void serve() throws IOException, InterruptedException {
        setUpDevice();
        feedTrafficStats();
        String args = System.getProperty(ARGS_PROPERTY, "");
        Main.main(args.isEmpty() ? new String[0] : args.split("\n"));
    }
}
