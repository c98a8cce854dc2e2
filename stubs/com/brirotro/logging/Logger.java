/*
 * Stand-in for the brirotro logging library (not served by any registry):
 * appends one line with the time and the level to its log file.
 */
package com.brirotro.logging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Logger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private final String fileName;

    public Logger(String fileName) {
        this.fileName = fileName;
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void fine(String message) {
        write("FINE", message);
    }

    private synchronized void write(String level, String message) {
        try (PrintWriter out = new PrintWriter(new FileWriter(fileName, true))) {
            out.println(LocalDateTime.now().format(TIME) + " " + level + " " + message);
        } catch (IOException ex) {
            System.err.println(level + " " + message);
        }
    }
}
