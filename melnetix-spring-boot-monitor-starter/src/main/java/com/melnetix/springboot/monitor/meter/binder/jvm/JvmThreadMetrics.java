package com.melnetix.springboot.monitor.meter.binder.jvm;

/**
 * Live, daemon and peak threads and threads by state.
 */
public class JvmThreadMetrics extends com.melnetix.commons.monitor.core.instrument.binder.jvm.JvmThreadMetrics {

}
