/*
 * Appends each message, prefixed by the current local date-time, to a file; if the write fails,
 * the bare message goes to standard error.
 */
package com.melnetix.springboot.loader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

/**
 * Appends timed lines to the file {@code <name>.log} in the working directory.
 */
public class LogUtil {

    private final File file;

    public LogUtil(String name) {
        this.file = new File(name + ".log");
    }

    public synchronized void log(String message) {
        // The file is opened in append mode on each call, so earlier lines stay; synchronized
        // keeps concurrent lines whole.
        try (PrintWriter writer = new PrintWriter(new FileWriter(this.file, true))) {
            writer.println(LocalDateTime.now() + " " + message);
        } catch (IOException ex) {
            System.err.println(message);
        }
    }

}
