/*
 * Stand-in for the brirotro utility library (not served by any registry):
 * the path, file and string helpers the gateway calls.
 */
package com.brirotro.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class GeneralUtils {

    public static String normalizePath(String dir, String name) {
        return new File(dir, name == null ? "" : name).getPath();
    }

    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    public static String dumpStack(Throwable ex) {
        StringWriter out = new StringWriter();
        ex.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static boolean nullOrEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static long getUniqueKey(int seed) {
        return System.currentTimeMillis() * 1000 + Math.floorMod(seed, 1000);
    }
}
