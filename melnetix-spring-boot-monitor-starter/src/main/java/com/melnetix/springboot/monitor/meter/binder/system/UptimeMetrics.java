package com.melnetix.springboot.monitor.meter.binder.system;

/**
 * Process uptime and start time.
 */
public class UptimeMetrics extends com.melnetix.commons.monitor.core.instrument.binder.system.UptimeMetrics {

}
