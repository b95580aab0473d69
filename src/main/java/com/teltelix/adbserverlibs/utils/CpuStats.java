/*
 * Reads /proc/stat twice, 500 ms apart, and turns the change on each "cpu" line into a
 * whole-number busy percentage. Index 0 is the aggregate line and the rest follow the per-core
 * lines in file order. Null is returned if either read yields nothing.
 */
package com.teltelix.adbserverlibs.utils;

import com.teltelix.adbserverlibs.model.CpuUsage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * CPU 统计工具类
 *
 */
public abstract class CpuStats {

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    public static int[] getCpuUsage() {
        List<String> lines = FileUtils.readLines("/proc/stat");
        if (lines == null || lines.size() == 0) {
            return null;
        }

        // 统计以"cpu"开头的行数（总的 cpu 行以及 cpu0, cpu1, cpu2...）
        int cpuCount = 0;
        for (String line : lines) {
            if (line.startsWith("cpu")) {
                cpuCount++;
            }
        }

        List<CpuUsage> statusBefore = new ArrayList<CpuUsage>();
        for (int i = 0; i < cpuCount; i++) {
            CpuUsage c = parseCpuStat(lines.get(i));
            statusBefore.add(c);
        }
        try {
            // An interrupted sleep ends early and sampling carries on; the interrupt flag is set
            // again so that the caller still sees it.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        lines = FileUtils.readLines("/proc/stat");
        if (lines == null || lines.size() == 0) {
            return null;
        }
        List<CpuUsage> statusAfter = new ArrayList<CpuUsage>();
        for (int i = 0; i < cpuCount; i++) {
            CpuUsage c = parseCpuStat(lines.get(i));
            statusAfter.add(c);
        }

        // 使用率 = cpu 增量 / (cpu 增量 + idle 增量)
        int[] result = new int[cpuCount];
        for (int i = 0; i < cpuCount; i++) {
            CpuUsage stat0 = statusBefore.get(i);
            CpuUsage stat1 = statusAfter.get(i);
            // Busy share of the interval, truncated. Example: busy 1000→1300 and idle 5000→5700
            // give 100*300/(300+700) = 30. A line whose counters did not move gives 0.
            long total = (stat1.cpu - stat0.cpu) + (stat1.idle - stat0.idle);
            result[i] = total == 0 ? 0 : (int) (100L * (stat1.cpu - stat0.cpu) / total);
        }
        return result;
    }

    /**
     * Busy time is user+nice+system+iowait+irq+softirq (fields 1–3 and 5–7), and idle is field 4
     * alone. Later fields are ignored, and short or non-numeric lines yield zeros.
     */
    private static CpuUsage parseCpuStat(String line) {
        String[] info = WHITESPACE.split(line.trim());
        // 至少需要 8 个字段：cpu, user, nice, system, idle, iowait, irq, softirq
        if (info.length < 8) {
            return new CpuUsage(0, 0);
        }
        try {
            long idle = Long.parseLong(info[4]);
            long cpu = Long.parseLong(info[1]) + Long.parseLong(info[2]) + Long.parseLong(info[3])
                    + Long.parseLong(info[5]) + Long.parseLong(info[6]) + Long.parseLong(info[7]);
            return new CpuUsage(cpu, idle);
        } catch (NumberFormatException e) {
            return new CpuUsage(0, 0);
        }
    }

}
