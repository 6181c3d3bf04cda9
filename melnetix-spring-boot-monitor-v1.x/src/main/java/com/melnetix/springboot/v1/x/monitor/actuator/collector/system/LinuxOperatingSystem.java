/*
 * Finds the operating system's display name by reading /etc/os-release once, when the object is
 * constructed. readOsRelease takes the file's lines from readFile and keeps the PRETTY_NAME value
 * without its surrounding quotes. getOSName returns that value, or UNKNOWN if no such line exists.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LinuxOperatingSystem {

    private static final String DOUBLE_QUOTES = "(?:^\")|(?:\"$)";

    private String OSName = "UNKNOWN";


    public LinuxOperatingSystem() throws IOException {
        readOsRelease();
    }

    private void readOsRelease() throws IOException {

        List<String> osRelease = readFile("/etc/os-release");
        osRelease.forEach(line -> {
            if (line.startsWith("PRETTY_NAME")) {
                // For PRETTY_NAME="Example Linux 1" this gives Example Linux 1; a later matching
                // line overwrites an earlier one.
                this.OSName = line.replace("PRETTY_NAME=", "").replaceAll(DOUBLE_QUOTES, "").trim();
            }
        });
    }


    private List<String> readFile(String file) throws IOException {
        // The try-with-resources block closes the reader even when a read throws, and the
        // IOException reaches the constructor.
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
