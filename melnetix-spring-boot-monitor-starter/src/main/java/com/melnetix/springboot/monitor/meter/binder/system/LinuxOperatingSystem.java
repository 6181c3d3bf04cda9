/*
 * Reads /etc/os-release once, in the constructor, and keeps the PRETTY_NAME value as the OS name.
 * If no such line exists, the name stays UNKNOWN.
 */
package com.melnetix.springboot.monitor.meter.binder.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Linux操作系统
 */
public class LinuxOperatingSystem {

    /**
     * Matches one double quote at the very start or the very end of the text, so surrounding
     * quotes are stripped while inner ones are kept.
     */
    private static final String DOUBLE_QUOTES = "(?:^\")|(?:\"$)";

    /**
     * 操作系统名称
     */
    private String OSName = "UNKNOWN";

    /**
     * Throws IOException when the file is missing or unreadable, so no object is built in that
     * case.
     */
    public LinuxOperatingSystem() throws IOException {
        readOsRelease();
    }

    private void readOsRelease() throws IOException {
        List<String> osRelease = readFile("/etc/os-release");
        for (String line : osRelease) {
            // When several lines match, the last one wins. Example: PRETTY_NAME="Example Linux 1"
            // becomes Example Linux 1.
            if (line.startsWith("PRETTY_NAME")) {
                this.OSName = line.replace("PRETTY_NAME=", "")
                        .replaceAll(DOUBLE_QUOTES, "")
                        .trim();
            }
        }
    }

    private List<String> readFile(String file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(new File(file)))) {
            List<String> list = new ArrayList<>(20);
            String line;
            while ((line = in.readLine()) != null) {
                list.add(line);
            }
            return list;
        }
    }

    public String getOSName() {
        return OSName;
    }
}
