package com.melnetix.springboot.monitor.meter.binder.jvm;

/**
 * Used, committed and maximum memory of each JVM memory pool and buffer pool.
 */
public class JVMMemoryPoolMetrics extends com.melnetix.commons.monitor.core.instrument.binder.jvm.JvmMemoryMetrics {

}
