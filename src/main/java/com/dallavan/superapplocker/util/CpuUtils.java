/*
 * Estimates overall CPU load from kernel counters and counts CPU cores. getCpuUsage reads the
 * aggregate line of /proc/stat twice, 360 ms apart, and turns the change in busy versus idle time
 * into a percentage.
 */
package com.dallavan.superapplocker.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class CpuUtils {
    public static float getCpuUsage() {
        float oldTotal = getTotalCpuTime();
        float oldIdle = getIdleCpuTime();

        try {
            Thread.sleep(360);
        } catch (Exception e) {
            e.printStackTrace();
        }

        float total = getTotalCpuTime();
        float idle = getIdleCpuTime();
        float differTotal = total - oldTotal;
        float differIdle = idle - oldIdle;
        // Busy share of the interval: if the total rises by 200 ticks and idle by 150, the result
        // is (200 - 150) * 100 / 200 = 25. A zero total change gives 0.
        return differTotal != 0 ? (differTotal - differIdle) * 100F / differTotal : 0f;
    }

    public static long getTotalCpuTime() {
        String[] cpuInfos = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String line = reader.readLine();
            reader.close();
            // The first line starts with "cpu" and two spaces, so splitting on one space leaves an
            // empty index 1, puts user time at index 2 and puts idle at index 5.
            cpuInfos = line.split(" ");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (cpuInfos == null) {
            return 0;
        }
        // Adds seven counters, indices 2 through 8, idle included; a failed read gives 0.
        return Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4]) +
                Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[5]) +
                Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);
    }

    public static long getIdleCpuTime() {
        String[] cpuInfos = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String line = reader.readLine();
            reader.close();
            cpuInfos = line.split(" ");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return cpuInfos != null && cpuInfos.length > 5 && cpuInfos[5] != null ? Long.parseLong(cpuInfos[5]) : 0;
    }

    public static int getCpuCoreCount() {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    // Matches cpu0, cpu1 and so on, but not names such as cpufreq or cpuidle.
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }

            });
            return files.length;
        } catch (Exception e) {
            // Any failure, such as a null listing, falls back to one core.
            return 1;
        }
    }
}
