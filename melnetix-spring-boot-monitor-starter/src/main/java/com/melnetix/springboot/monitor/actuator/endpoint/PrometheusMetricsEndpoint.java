/*
 * Serves the actuator read operation "prometheusmetrics" in Prometheus text format 0.0.4. It
 * writes one line per measurement of each meter in the Micrometer registry, then appends the
 * samples of the monitor's collector registry in Prometheus's own format. Meter names and label
 * keys are sanitized, and label values are escaped.
 */
package com.melnetix.springboot.monitor.actuator.endpoint;

import com.melnetix.springboot.monitor.meter.autoconfig.MonitorInitializer;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Statistic;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.util.stream.Collectors;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * Actuator endpoint "prometheusmetrics": the application's own meters and the monitor's meters
 * together, in Prometheus text format 0.0.4.
 */
@Endpoint(id = "prometheusmetrics")
public class PrometheusMetricsEndpoint {

    private final MeterRegistry meterRegistry;

    private final MonitorInitializer monitorInitializer;

    public PrometheusMetricsEndpoint(MeterRegistry meterRegistry, MonitorInitializer monitorInitializer) {
        this.meterRegistry = meterRegistry;
        this.monitorInitializer = monitorInitializer;
    }

    @ReadOperation(produces = TextFormat.CONTENT_TYPE_004)
    public String scrape() throws IOException {
        StringWriter writer = new StringWriter();
        for (Meter meter : this.meterRegistry.getMeters()) {
            String name = sanitize(meter.getId().getName());
            // The braces are always added, so a meter without tags is written with "{}".
            String labels = meter.getId().getTags().stream()
                    .map((tag) -> sanitize(tag.getKey()) + "=\"" + escape(tag.getValue()) + "\"")
                    .collect(Collectors.joining(",", "{", "}"));
            for (Measurement measurement : meter.measure()) {
                // VALUE gets no suffix. Other statistics append their tag form, so a timer's COUNT
                // and TOTAL_TIME become name_count and name_total_time.
                String suffix = measurement.getStatistic() == Statistic.VALUE ? ""
                        : "_" + measurement.getStatistic().getTagValueRepresentation();
                // These lines carry no HELP or TYPE line. Only the collector output that follows
                // has them.
                writer.append(name).append(suffix).append(labels).append(' ')
                        .append(String.valueOf(measurement.getValue())).append('\n');
            }
        }
        // Written after all Micrometer meters, into the same writer.
        TextFormat.write004(writer, this.monitorInitializer.getCollectorRegistry().metricFamilySamples());
        return writer.toString();
    }

    private static String sanitize(String name) {
        // For example, melnetix.webmodule.path becomes melnetix_webmodule_path.
        return name.replaceAll("[^a-zA-Z0-9_:]", "_");
    }

    private static String escape(String value) {
        // The backslash is replaced first so the escapes added next are not doubled. For example,
        // a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

}
