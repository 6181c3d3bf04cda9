package com.melnetix.springboot.monitor.meter.binder.system;

import java.util.Locale;

/**
 * The operating system the JVM runs on.
 */
final class OSUtil {

    enum OS {

        LINUX,

        OTHER

    }

    private OSUtil() {
    }

    static OS getOS() {
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("linux") ? OS.LINUX : OS.OTHER;
    }

}
