/*
 * Exposes an actuator read operation, under the id monitorprometheus, that renders every metric
 * family sample from the initializer's collector registry as Prometheus text format 0.0.4. Each
 * call writes into a new in-memory string, so the output reflects the registry at request time.
 */
package com.melnetix.springboot.monitor.meter.export.prometheus;

import com.melnetix.springboot.monitor.meter.autoconfig.MonitorInitializer;

import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

@Endpoint(id = "monitorprometheus")
public class PrometheusScrapeEndpoint {
    private final MonitorInitializer monitorInitializer;

    public PrometheusScrapeEndpoint(MonitorInitializer monitorInitializer) {
        this.monitorInitializer = monitorInitializer;
    }

    @ReadOperation(produces = TextFormat.CONTENT_TYPE_004)
    public String invoke() {
        try {
            Writer writer = new StringWriter();
            TextFormat.write004(writer, this.monitorInitializer.getCollectorRegistry().metricFamilySamples());
            // The content type, given by the read operation, matches the 0.0.4 format written above.
            return writer.toString();
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so the read operation declares no checked
            // exceptions.
            throw new RuntimeException("Writing metrics failed", e);
        }
    }
}
