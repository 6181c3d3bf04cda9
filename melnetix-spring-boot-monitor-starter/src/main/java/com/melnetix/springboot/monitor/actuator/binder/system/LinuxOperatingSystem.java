/*
 * Reads a readable OS name from /etc/os-release once, in the constructor, and getOSName returns
 * that cached value. The name stays UNKNOWN when no PRETTY_NAME line exists, and a missing or
 * unreadable file makes construction throw IOException.
 */
package com.melnetix.springboot.monitor.actuator.binder.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LinuxOperatingSystem {

    /**
     * Matches one double quote at the very start or the very end, so only the surrounding quotes
     * are removed and inner ones stay.
     */
    private static final String DOUBLE_QUOTES = "(?:^\")|(?:\"$)";
    private String OSName = "UNKNOWN";

    public LinuxOperatingSystem() throws IOException {
        readOsRelease();
    }

    private void readOsRelease() throws IOException {
        List<String> osRelease = readFile("/etc/os-release");

        for (String line : osRelease) {
            // If several lines match, the last one wins. Example: PRETTY_NAME="Example OS 1.0"
            // becomes Example OS 1.0.
            if (line.startsWith("PRETTY_NAME")) {
                OSName = line.replace("PRETTY_NAME=", "")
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
