package com.melnetix.springboot.v1.x.monitor.meter.prometheus;

/**
 * A {@link PrometheusNamingConvention} created with the {@code "_duration"} suffix.
 *
 */
public class PrometheusDurationNamingConvention extends PrometheusNamingConvention {

    /**
     * Passes "_duration" to the base convention as its suffix.
     */
    public PrometheusDurationNamingConvention() {
        super("_duration");
    }
}
