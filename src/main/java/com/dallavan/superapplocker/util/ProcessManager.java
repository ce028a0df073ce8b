/*
 * Collects the running processes by scanning /proc: each numeric directory is a pid, its cmdline
 * file gives the process name up to the first NUL, and its status file's Uid line gives the real
 * uid. getRunningAppProcesses narrows that list to uids from 10000 up. Process maps a name back to
 * its package and then to the ApplicationInfo from PackageManager.
 */
package com.dallavan.superapplocker.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the running processes from /proc: each numeric entry's command line names its process.
 */
public class ProcessManager {
    /**
     * Android gives installed apps uids from 10000 up; lower uids belong to system processes.
     */
    private static final int FIRST_APPLICATION_UID = 10000;

    public static List<Process> getRunningProcesses() {
        List<Process> processes = new ArrayList<>();
        File[] entries = new File("/proc").listFiles();
        // listFiles returns null when /proc cannot be listed, and an empty list is returned then.
        if (entries == null) {
            return processes;
        }
        for (File entry : entries) {
            // Only pid directories count; entries such as "self" or "meminfo" fail the digit check
            // and are skipped.
            if (!entry.isDirectory() || !entry.getName().matches("\\d+")) {
                continue;
            }
            String name = readFirstLine(new File(entry, "cmdline"));
            // A process that exited during the scan, or whose cmdline cannot be read, gives null
            // and is skipped.
            if (name == null) {
                continue;
            }
            // cmdline holds the arguments separated by NUL bytes, e.g.
            // "com.example.app:remote\0--flag" gives "com.example.app:remote".
            int end = name.indexOf('\0');
            name = (end >= 0 ? name.substring(0, end) : name).trim();
            if (!name.isEmpty()) {
                // The pid comes from the directory name, already checked to be digits; a uid of -1
                // marks an unreadable status file.
                processes.add(new Process(Integer.parseInt(entry.getName()), name, readUid(entry)));
            }
        }
        return processes;
    }

    /**
     * The processes that run under an application uid.
     */
    public static List<Process> getRunningAppProcesses() {
        List<Process> processes = new ArrayList<>();
        for (Process process : getRunningProcesses()) {
            // Processes whose uid could not be read carry -1 and are left out here.
            if (process.uid >= FIRST_APPLICATION_UID) {
                processes.add(process);
            }
        }
        return processes;
    }

    private static int readUid(File procDir) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(procDir, "status")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    // The line lists the real, effective, saved and filesystem uids, e.g.
                    // "Uid:\t10123\t10123\t10123\t10123"; only the first, the real uid, is taken.
                    return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        // -1 when the file is unreadable, has no Uid line, or its value does not parse.
        return -1;
    }

    private static String readFirstLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // cmdline separates arguments with NUL rather than newlines, so the first line
            // normally holds all of them.
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    public static class Process {
        public final int pid;
        public final int uid;
        public final String name;

        Process(int pid, String name, int uid) {
            this.pid = pid;
            this.name = name;
            this.uid = uid;
        }

        /**
         * A process of an app is named after its package, with ":suffix" for extra processes.
         */
        public String getPackageName() {
            int colon = name.indexOf(':');
            // e.g. "com.example.app:remote" gives "com.example.app"; a name without a colon is
            // returned whole.
            return colon >= 0 ? name.substring(0, colon) : name;
        }

        public ApplicationInfo getApplicationInfo(Context context, int flags)
                throws PackageManager.NameNotFoundException {
            // Throws NameNotFoundException when the derived name is not an installed package, as
            // for processes named by an executable path.
            return context.getPackageManager().getApplicationInfo(getPackageName(), flags);
        }
    }
}
