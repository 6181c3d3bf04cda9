package com.melnetix.springboot.monitor.meter.binder.system;

/**
 * CPU count, system and process CPU usage and load average.
 */
public class ProcessorMetrics extends com.melnetix.commons.monitor.core.instrument.binder.system.ProcessorMetrics {

}
