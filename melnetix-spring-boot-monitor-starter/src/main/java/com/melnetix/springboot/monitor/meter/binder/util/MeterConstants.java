/*
 * Defines one shared numeric constant, -9999, for binder code.
 */
package com.melnetix.springboot.monitor.meter.binder.util;

/**
 * 常量
 */
public class MeterConstants {

    public static final double NON_METRICS_VALUE = -9999;
}
