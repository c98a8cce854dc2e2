/*
 * Static helpers shared by the gateway and its manager: lenient integer parsing, minute and second
 * conversions to milliseconds, and listing of a folder's subfolders or plain files. MUTEX_PROTECT
 * is a common lock object for work on the queue folders.
 */
package com.brirotro.imagegateway.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared values and helpers of the gateway
 */
public class Defines {

    /** Guards the moves and deletes of the store and forward folders */
    public static final Object MUTEX_PROTECT = new Object();

    /**
     * Null, blank, non-numeric or out-of-int-range text gives 0 instead of an exception: " 104 "
     * gives 104, and "abc" gives 0.
     */
    public static int getInteger(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException ex) {
            return 0;
        }
    }

    public static long getMillisFromMinutes(int minutes) {
        // The long literal makes the product long, so 60000 minutes gives 3,600,000,000 ms without
        // int overflow.
        return minutes * 60000L;
    }

    public static long getMillisFromSeconds(int seconds) {
        return seconds * 1000L;
    }

    public static List<File> findOnlyDirs(String path) {
        List<File> dirs = new ArrayList<>();
        // listFiles returns null for a missing path or a non-folder, and the result is then an
        // empty list.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    dirs.add(child);
                }
            }
        }
        return dirs;
    }

    public static List<File> findOnlyFiles(String path) {
        return findOnlyFiles(path, null);
    }

    /**
     * The files of a folder, leaving out those whose name ends with the given ending
     */
    public static List<File> findOnlyFiles(String path, String leaveOut) {
        List<File> files = new ArrayList<>();
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                // With leaveOut ".lok", "a.dcm" is kept and "a.dcm.lok" is skipped; a null
                // leaveOut keeps every file.
                if (child.isFile() && (leaveOut == null || !child.getName().endsWith(leaveOut))) {
                    files.add(child);
                }
            }
        }
        return files;
    }

    public static String normalizePID(String patientId) {
        // A null id fails here with NullPointerException.
        return patientId.trim();
    }
}
