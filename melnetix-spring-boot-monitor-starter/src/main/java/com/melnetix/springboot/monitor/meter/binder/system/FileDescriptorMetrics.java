package com.melnetix.springboot.monitor.meter.binder.system;

/**
 * Open and maximum file descriptors of the process.
 */
public class FileDescriptorMetrics extends com.melnetix.commons.monitor.core.instrument.binder.system.FileDescriptorMetrics {

}
