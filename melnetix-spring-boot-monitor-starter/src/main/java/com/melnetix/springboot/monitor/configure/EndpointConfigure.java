/*
 * Registers a Prometheus metrics endpoint built from Spring Boot's MeterRegistry and the
 * MonitorInitializer, and scans the actuator packages for more components.
 */
package com.melnetix.springboot.monitor.configure;

import com.melnetix.springboot.monitor.actuator.endpoint.PrometheusMetricsEndpoint;
import com.melnetix.springboot.monitor.meter.autoconfig.MonitorInitializer;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.boot.actuate.autoconfigure.metrics.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * Placed after Spring Boot's metrics auto-configuration so that a MeterRegistry bean exists to
 * inject below.
 */
@ComponentScan(basePackages = "com.melnetix.springboot.monitor.actuator.*")
@AutoConfigureAfter({MetricsAutoConfiguration.class, CompositeMeterRegistryAutoConfiguration.class})
public class EndpointConfigure {

    // The injected MeterRegistry is Micrometer's, a different type from the
    // com.melnetix.commons.monitor registry that MonitorInitializer builds; the endpoint gets
    // both.
    @Bean
    public PrometheusMetricsEndpoint prometheusMetricsEndpoint(MeterRegistry meterRegistry, MonitorInitializer monitorInitializer) {
        return new PrometheusMetricsEndpoint(meterRegistry, monitorInitializer);
    }
}
