package com.melnetix.springboot.monitor.meter.prometheus;

import com.melnetix.commons.monitor.prometheus.PrometheusNamingConvention;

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
