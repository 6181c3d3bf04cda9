package com.melnetix.springboot.monitor.meter.binder.jvm;

/**
 * Garbage collection pauses, allocation and promotion, and live data size.
 */
public class JvmGcMetrics extends com.melnetix.commons.monitor.core.instrument.binder.jvm.JvmGcMetrics {

}
