/*
 * Stand-in for the licence SDK's provider. It stands in for a licence server that always refuses:
 * no licence is ever loaded, so the licence info is null and request threads are held to the
 * unlicensed limit. Registered listeners are never told of a valid licence.
 */
package com.tongtech.commons.license;

import com.melnetix.commons.license.bean.TongTechLicense;

public final class LicenseSDKProvider {

    /** Threads allowed to a server that holds no licence. */
    private static final int UNLICENSED_THREAD_LIMIT = 5;

    private LicenseSDKProvider() {
    }

    /** No licence is held, so there is never any licence info. */
    public static TongTechLicense getLicenseInfo() {
        return null;
    }

    /** Without a licence the thread count is always limited. */
    public static boolean isLimitThreadsByLicense() {
        return true;
    }

    /** The requested thread count, cut to the unlicensed limit. */
    public static int getLimitThreadsByLicense(int requestedThreads) {
        return Math.min(requestedThreads, UNLICENSED_THREAD_LIMIT);
    }

    /** No licence ever becomes valid, so the listener is never called. */
    public static void registerLicenseValidListener(DefaultHandler handler) {
    }
}
