package com.teltelix.adbserverlibs.model;

/**
 * Busy and idle jiffies of one "cpu" line of /proc/stat.
 */
public class CpuUsage {
    public long cpu;
    public long idle;

    public CpuUsage(long cpu, long idle) {
        this.cpu = cpu;
        this.idle = idle;
    }
}
