/*
 * Turns cumulative device-wide byte counters into upload and download rates between successive
 * calls. The static state holds the previous sample and is shared by all callers.
 */
package com.teltelix.adbserverlibs.utils;

import android.net.TrafficStats;

public abstract class TrafficSpeedMonitor {
    private static long lastSampleTime = 0;
    private static long lastTxBytes = 0;
    private static long lastRxBytes = 0;
    private static boolean initialized = false;

    private static void initBaseline() {
        // The baseline is taken only once; later calls measure from the previous sample.
        if (!initialized) {
            lastSampleTime = System.currentTimeMillis();
            lastTxBytes = TrafficStats.getTotalTxBytes();
            lastRxBytes = TrafficStats.getTotalRxBytes();
            initialized = true;
        }
    }

    /**
     * Negative rates print as "0 B/s"; otherwise 1536 gives "1.5 KB/s".
     */
    public static String formatSpeed(float bytesPerSec) {
        if (bytesPerSec < 0) {
            return "0 B/s";
        }
        if (bytesPerSec < 1024) {
            return String.format("%.1f B/s", bytesPerSec);
        } else if (bytesPerSec < 1024 * 1024) {
            return String.format("%.1f KB/s", bytesPerSec / 1024);
        } else {
            return String.format("%.1f MB/s", bytesPerSec / (1024 * 1024));
        }
    }

    /**
     * Returns {up, down} in bytes per second. Calls less than 100 ms after the last sample return
     * zeros and keep the old baseline, so the next interval is longer. This means the very first
     * call returns zeros.
     */
    public static float[] getNetworkSpeed() {
        initBaseline();
        if (lastSampleTime == System.currentTimeMillis()) {
            return new float[]{0, 0};
        }
        long now = System.currentTimeMillis();
        long curTx = TrafficStats.getTotalTxBytes();
        long curRx = TrafficStats.getTotalRxBytes();

        float elapsedSec = (now - lastSampleTime) / 1000f;
        if (elapsedSec < 0.1) {
            return new float[]{0, 0};
        }

        float upSpeed = (float) (curTx - lastTxBytes) / elapsedSec;
        float downSpeed = (float) (curRx - lastRxBytes) / elapsedSec;

        lastSampleTime = now;
        lastTxBytes = curTx;
        lastRxBytes = curRx;

        // Negative deltas, such as after a counter reset, are clamped to 0 after the baseline has
        // already moved.
        upSpeed = upSpeed > 0 ? upSpeed : 0;
        downSpeed = downSpeed > 0 ? downSpeed : 0;
        return new float[]{upSpeed, downSpeed};
    }
}
