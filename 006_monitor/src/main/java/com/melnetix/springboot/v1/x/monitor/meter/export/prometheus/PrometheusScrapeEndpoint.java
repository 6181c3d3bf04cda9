package com.melnetix.springboot.v1.x.monitor.meter.export.prometheus;

import com.melnetix.springboot.v1.x.monitor.meter.autoconfig.MonitorInitializer;
import com.melnetix.springboot.v1.x.monitor.meter.prometheus.utils.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.springframework.boot.actuate.endpoint.AbstractEndpoint;
import org.springframework.http.ResponseEntity;

/**
 * Actuator endpoint "monitorprometheus" that writes the collector registry in Prometheus text
 * format 0.0.4.
 */
public class PrometheusScrapeEndpoint extends AbstractEndpoint<ResponseEntity<String>> {
    private final MonitorInitializer monitorInitializer;

    public PrometheusScrapeEndpoint(MonitorInitializer monitorInitializer) {
        super("monitorprometheus");
        this.monitorInitializer = monitorInitializer;
    }

    @Override
    public ResponseEntity<String> invoke() {
        try {
            Writer writer = new StringWriter();
            // Rendered into a string first, so a failure while writing never returns a partial
            // body.
            TextFormat.write004(writer, this.monitorInitializer.getCollectorRegistry().metricFamilySamples());
            // The content type must match the 0.0.4 format written above.
            return ((ResponseEntity.BodyBuilder)ResponseEntity.ok().header("Content-Type", new String[]{"text/plain; version=0.0.4; charset=utf-8"})).body(writer.toString());
        } catch (IOException e) {
            // Wrapped unchecked because invoke() declares no checked exceptions.
            throw new RuntimeException("Writing metrics failed", e);
        }
    }
}
