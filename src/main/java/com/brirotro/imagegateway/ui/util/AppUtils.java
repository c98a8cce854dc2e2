package com.brirotro.imagegateway.ui.util;

import com.brirotro.imagegateway.ui.managers.PropertyManager;
import com.brirotro.util.GeneralUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class AppUtils {

    /**
     * The log file the programs write for a filter (store, forward, store-success, forward-success, ui)
     */
    public static String getFilename(String filter) {
        return GeneralUtils.normalizePath(PropertyManager.getInstance().getProperty("img.install.log.dir"), filter + ".log");
    }

    /**
     * Adds the last lines of a file to the list; none when the file is not there yet
     */
    public static void readLastLines(File file, int count, List<String> lines) {
        Deque<String> last = new ArrayDeque<>(count + 1);
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                last.addLast(line);
                if (last.size() > count) {
                    last.removeFirst();
                }
            }
        } catch (IOException ex) {
            // no log yet
        }
        lines.addAll(last);
    }
}
