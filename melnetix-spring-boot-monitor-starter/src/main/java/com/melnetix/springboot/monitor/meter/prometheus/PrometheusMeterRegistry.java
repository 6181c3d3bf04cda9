package com.melnetix.springboot.monitor.meter.prometheus;

import com.melnetix.commons.monitor.core.instrument.Clock;

import io.prometheus.client.CollectorRegistry;

/**
 * The monitor's Prometheus registry: its meters are written to the given {@link CollectorRegistry}.
 */
public class PrometheusMeterRegistry extends com.melnetix.commons.monitor.prometheus.PrometheusMeterRegistry {

    public PrometheusMeterRegistry(PrometheusConfig config, CollectorRegistry registry, Clock clock) {
        super(config::get, registry, clock);
    }

}
