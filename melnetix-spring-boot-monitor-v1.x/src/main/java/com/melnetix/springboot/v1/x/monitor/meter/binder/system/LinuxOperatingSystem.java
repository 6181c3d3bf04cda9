/*
 * Reads the PRETTY_NAME entry of the os-release file once, in the constructor, and keeps it for
 * getOSName. A missing or unreadable file makes construction throw IOException.
 */
package com.melnetix.springboot.v1.x.monitor.meter.binder.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * linux 操作系统
 */
public class LinuxOperatingSystem {
    /**
     * Strips one quote at the start and one at the end, so PRETTY_NAME="Example Linux 1" yields
     * Example Linux 1.
     */
    private final static String DOUBLE_QUOTES = "(?:^\")|(?:\"$)";
    private String OSName = "UNKNOWN";

    public LinuxOperatingSystem() throws IOException {
        readOsRelease();
    }

    private void readOsRelease() throws IOException {
        List<String> osRelease = readFile("/etc/os-release");
        for (String line : osRelease) {
            // When several lines match, the last one wins; when none match, the name stays
            // UNKNOWN.
            if (line.startsWith("PRETTY_NAME")) {
                OSName = line.replace("PRETTY_NAME=", "")
                        .replaceAll(DOUBLE_QUOTES, "")
                        .trim();
            }
        }
    }

    private List<String> readFile(final String file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(new File(file)))) {
            List<String> list = new ArrayList<String>(20);
            String str;
            while ((str = in.readLine()) != null) {
                list.add(str);
            }
            return list;
        }
    }

    public String getOSName() {
        return OSName;
    }
}
