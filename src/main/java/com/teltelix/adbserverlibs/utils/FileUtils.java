/*
 * Static helpers for copying, deleting, renaming, reading and saving files, plus age-based removal
 * of cached PNG images from a directory. Delayed deletes run on a single-thread scheduler that
 * getScheduler rebuilds whenever shutdownScheduler has stopped it. Background cleanup shares
 * class-locked state (a running flag, plus the last directory swept and when) so that only one
 * sweep is in flight and a directory is not swept again within its age window. Which files a sweep
 * may remove is decided by isCacheImageFile and its name checks. Most failures are printed or
 * logged rather than thrown.
 */
package com.teltelix.adbserverlibs.utils;

import android.graphics.Bitmap;

import app.cache.TaskPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 文件操作工具类
 *
 */
public abstract class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Name prefixes that, combined with the .png suffix, mark a file as a cache image the
     * age-based sweep may delete.
     */
    private static final String[] PNG_PREFIXES = {
            "screenshot_",
            "thumb_",
            "apk_icon_",
            "package_icon_"
    };
    private static final String PNG_FILE_SUFFIX = ".png";
    private static final String DEFAULT_ICON_PACKAGE = "android";
    private static final String SCREENSHOT_PREFIX = "screenshot";

    /**
     * Built at class load; getScheduler swaps in a new instance once this one is shut down or
     * terminated.
     */
    private static ScheduledExecutorService scheduler = newScheduler();
    /**
     * Read and written only under the FileUtils.class lock; true while a background sweep is in
     * flight.
     */
    private static boolean cleanupRunning = false;
    /**
     * Absolute path of the last directory swept successfully; it is compared with lastCleanupTime
     * to skip repeat sweeps.
     */
    private static String lastCleanedDir = "";
    /**
     * Wall-clock milliseconds at which the last successful sweep finished.
     */
    private static long lastCleanupTime = 0;

    /**
     * The boolean from delete is dropped, so a missing file or a failed delete goes unnoticed by
     * the caller.
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        file.delete();
    }

    private static ScheduledExecutorService newScheduler() {
        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Does nothing when the source is missing; the destination is created or truncated, and errors
     * are printed rather than returned.
     */
    public static void copyFile(String srcPath, String destPath) {
        File srcFile = new File(srcPath);
        if (srcFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(srcFile);
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(destPath);
                } catch (FileNotFoundException e) {
                    fis.close();
                    throw e;
                }
                try {
                    byte[] buffer = new byte[16384];
                    while (true) {
                        int len = fis.read(buffer);
                        // read returns -1 at end of stream, so the copy stops there; returning
                        // inside the loop still runs the finally that closes both streams.
                        if (len > 0) {
                            fos.write(buffer, 0, len);
                        } else {
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    try {
                        fos.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes no exclusions, so the whole tree is removed depth-first, stopping at the first entry
     * that cannot be deleted.
     */
    public static boolean deleteRecursively(String srcPath) {
        return deleteExcept(new File(srcPath), null);
    }

    /**
     * Deletes children before their parent so that a directory is already empty when its own
     * delete runs. Any failure returns false at once, leaving later siblings in place.
     */
    private static boolean deleteExcept(File src, List<String> except) {
        if (src.isDirectory()) {
            String[] list = src.list();
            // A directory that cannot be listed cannot be emptied.
            if (list == null) {
                return false;
            }
            for (int i = 0; i < list.length; i++) {
                if (!deleteExcept(new File(src, list[i]), except)) {
                    return false;
                }
            }
        }
        // The exclusion is checked only after the children are handled, so an excluded directory
        // is emptied but kept. Example: excluding "/a/b" deletes /a/b/x and keeps /a/b, after
        // which deleting /a fails and false is returned. Matching uses getPath, so entries must be
        // in the same form as the root path.
        if (except != null && except.size() != 0) {
            Iterator<String> it = except.iterator();
            while (it.hasNext()) {
                String name = it.next();
                if (name != null && name.equals(src.getPath())) {
                    return true;
                }
            }
        }
        return src.delete();
    }

    /**
     * A negative delay is clamped to zero. If the scheduler refuses the task, the file is deleted
     * right away on the caller's thread.
     */
    public static void deleteFileDelayed(final String filePath, long delayMs) {
        try {
            getScheduler().schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileUtils.deleteFile(filePath);
                    } catch (Exception e) {
                        LogUtils.logTagged(FileUtils.TAG, "deleteFileDelayed failed:" + filePath + ", " + e.getMessage());
                    }
                }
            }, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            deleteFile(filePath);
        }
    }

    /**
     * Looks only at direct children, not subdirectories, and removes a file only if it is a cache
     * image modified strictly before cutoffMs. A failure on one child is logged and the loop moves
     * on.
     */
    private static void deleteFilesOlderThan(File dir, long cutoffMs) {
        File[] children;
        if (dir != null && dir.exists() && dir.isDirectory() && (children = dir.listFiles()) != null) {
            for (File child : children) {
                try {
                    if (child.isFile() && isCacheImageFile(child) && child.lastModified() < cutoffMs) {
                        child.delete();
                    }
                } catch (Exception e) {
                    LogUtils.logTagged(TAG, "delete old file failed:" + child.getPath() + ", " + e.getMessage());
                }
            }
        }
    }

    /**
     * The check and set of cleanupRunning happen under one lock, so concurrent callers cannot both
     * start a sweep. Example: with maxAgeMs 60000 and a sweep of the same directory at T, a call
     * at T+30000 returns early and one at T+60000 proceeds.
     */
    public static void deleteFilesOlderThanAsync(final String dir, final long maxAgeMs) {
        final String absPath = new File(dir).getAbsolutePath();
        long now = System.currentTimeMillis();
        synchronized (FileUtils.class) {
            if (cleanupRunning) {
                return;
            }
            if (absPath.equals(lastCleanedDir) && now - lastCleanupTime < maxAgeMs) {
                return;
            }
            cleanupRunning = true;
        }
        TaskPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // The cutoff is taken when the task runs, not when it was requested.
                        deleteFilesOlderThan(new File(absPath), System.currentTimeMillis() - maxAgeMs);
                        // Only a sweep that finishes without an exception records the directory
                        // and time, so a failed sweep can be retried right away.
                        synchronized (FileUtils.class) {
                            lastCleanedDir = absPath;
                            lastCleanupTime = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        LogUtils.logTagged(TAG, "deleteFilesOlderThanAsync failed:" + dir + ", " + e.getMessage());
                    }
                } finally {
                    // Cleared in finally so that a failing sweep never blocks later ones.
                    synchronized (FileUtils.class) {
                        cleanupRunning = false;
                    }
                }
            }
        });
    }

    /**
     * Accepts three name shapes. Example: "thumb_12.png" matches a prefix, "screenshot7.png" is a
     * screenshot name, "com.example.app.png" is a package icon, and "notes.png" matches none.
     */
    private static boolean isCacheImageFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        String name = file.getName();
        for (String prefix : PNG_PREFIXES) {
            if (name.startsWith(prefix) && name.endsWith(PNG_FILE_SUFFIX)) {
                return true;
            }
        }
        return isScreenshotName(name) || isPackageIconName(name);
    }

    /**
     * Synchronized on the class, as shutdownScheduler is, so a replacement is never created in the
     * middle of a shutdown.
     */
    private static synchronized ScheduledExecutorService getScheduler() {
        if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
            scheduler = newScheduler();
        }
        return scheduler;
    }

    /**
     * Strips ".png" and accepts the bare "android" name or a dotted qualified name. Example:
     * "com.a.b.png" gives "com.a.b" and passes; "icon.png" has no dot and fails.
     */
    private static boolean isPackageIconName(String name) {
        if (name == null || !name.endsWith(PNG_FILE_SUFFIX)) {
            return false;
        }
        String packageName = name.substring(0, name.length() - PNG_FILE_SUFFIX.length());
        return DEFAULT_ICON_PACKAGE.equals(packageName) || (packageName.contains(".") && isQualifiedName(packageName));
    }

    /**
     * The length must be 10 + 1 + 4 = 15, so exactly one digit follows "screenshot". Example:
     * "screenshot7.png" passes; "screenshot12.png" is 16 characters and fails.
     */
    private static boolean isScreenshotName(String name) {
        return name != null
                && name.length() == SCREENSHOT_PREFIX.length() + 1 + PNG_FILE_SUFFIX.length()
                && name.startsWith(SCREENSHOT_PREFIX)
                && name.endsWith(PNG_FILE_SUFFIX)
                && name.charAt(SCREENSHOT_PREFIX.length()) >= '0'
                && name.charAt(SCREENSHOT_PREFIX.length()) <= '9';
    }

    /**
     * With isFile set, the parent of path is created instead. Returns true whenever no directory
     * exists at the target (mkdirs' own result is ignored) and false if a directory is already
     * there.
     */
    public static boolean makeDirs(String path, boolean isFile) {
        File temp = new File(path);
        if (isFile) {
            path = temp.getParent();
        }
        File file = new File(path);
        if (file.exists() && !file.isDirectory() || !file.exists()) {
            file.mkdirs();
            return true;
        }
        return false;
    }

    /**
     * Dot-separated segments, each starting with a letter or underscore and continuing with
     * letters, digits or underscores. Example: "com.a1" passes, while "com.1a", ".com" and "com."
     * fail; the trailing dot leaves expectPkg true at the end.
     */
    private static boolean isQualifiedName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        boolean expectPkg = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '.') {
                if (expectPkg) {
                    return false;
                }
                expectPkg = true;
            } else if (expectPkg) {
                if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '_') {
                    return false;
                }
                expectPkg = false;
            } else if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
                    && (c < '0' || c > '9') && c != '_') {
                return false;
            }
        }
        return !expectPkg;
    }

    /**
     * Returns null if the path is missing, is not a regular file, or a read fails, and an empty
     * list for an empty file. Text is read with the platform default charset, and line terminators
     * are dropped.
     */
    public static List<String> readLines(String filePath) {
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            try {
                reader = new BufferedReader(new FileReader(file));
                while (true) {
                    String line = reader.readLine();
                    if (line != null) {
                        lines.add(line);
                    } else {
                        reader.close();
                        return lines;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                return null;
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * shutdownNow drops pending delayed deletes and interrupts a running one; the next
     * deleteFileDelayed gets a fresh scheduler.
     */
    public static synchronized void shutdownScheduler() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * The new file stays in the same parent directory; the result of renameTo is returned as is.
     */
    public static boolean renameFile(String oldPath, String newName) {
        File file = new File(oldPath);
        File newFile = new File(file.getParent(), newName);
        return file.renameTo(newFile);
    }

    /**
     * Returns false for a null or recycled bitmap or on any exception. Parent directories are not
     * created, and compress's own boolean is ignored.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        try {
            File file = new File(path);
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
