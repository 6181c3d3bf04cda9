/*
 * Stand-in for the licence SDK's listener: the callbacks a licence check reports to. Each does
 * nothing unless a subclass overrides it.
 */
package com.tongtech.commons.license;

public class DefaultHandler {

    public void doSuccess(int traceCode, String msg) {
    }

    public void doNearExpired(int remainingDays, String msg) {
    }

    public void doExpiredLessBufDay(int remainingDays, String msg) {
    }

    public void doInstanceOverThanLimit(int limitNode, String msg, boolean isFailFast) {
    }

    public void doInstanceClosedLimit(int remainingDays, String msg) {
    }
}
