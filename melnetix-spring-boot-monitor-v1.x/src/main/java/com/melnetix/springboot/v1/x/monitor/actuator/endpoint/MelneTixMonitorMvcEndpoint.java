/*
 * Exposes the monitor endpoint over Spring MVC with two GET routes. One returns a single named
 * value from the endpoint's map; the other writes the meters of MonitorInitializer's
 * CollectorRegistry in Prometheus text format. Both first check whether the wrapped endpoint is
 * enabled.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.endpoint;

import com.melnetix.springboot.v1.x.monitor.meter.autoconfig.MonitorInitializer;
import com.melnetix.springboot.v1.x.monitor.meter.prometheus.utils.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.endpoint.mvc.EndpointMvcAdapter;
import org.springframework.boot.actuate.endpoint.mvc.HypermediaDisabled;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public class MelneTixMonitorMvcEndpoint  extends EndpointMvcAdapter {

    private MelneTixMonitorEndpoint melneTixMonitorEndpoint;

    private final MonitorInitializer monitorInitializer;

    public MelneTixMonitorMvcEndpoint(MelneTixMonitorEndpoint delegate, MonitorInitializer monitorInitializer) {
        super(delegate);
        melneTixMonitorEndpoint = delegate;
        this.monitorInitializer = monitorInitializer;
    }

    /**
     * Every request computes the full map through invoke and then keeps one key. A name with no
     * entry still returns a one-entry map with a null value, for example {"foo": null}.
     */
    @RequestMapping(
            value = {"/{name}"},
            method = {RequestMethod.GET},
            produces = {"application/vnd.spring-boot.actuator.v1+json", "application/json"}
    )
    @HypermediaDisabled
    @ResponseBody
    public Object value(@PathVariable String name) {
        if (!melneTixMonitorEndpoint.isEnabled()) {
            return getDisabledResponse();
        }
        Map<String, Object> result = melneTixMonitorEndpoint.invoke();

        Map<String, Object> singleResult = new HashMap<>();
        singleResult.put(name, result.get(name));
        return singleResult;
    }

    /**
     * The literal /prometheus path is more specific than the /{name} pattern, so Spring MVC routes
     * it here instead of treating prometheus as a value name.
     */
    @RequestMapping(
            value = {"/prometheus"},
            method = {RequestMethod.GET}
    )
    @HypermediaDisabled
    @ResponseBody
    public ResponseEntity<String> prometheus() {
        if (!melneTixMonitorEndpoint.isEnabled()) {
            // A disabled endpoint answers 404 here, built directly rather than through the
            // adapter's disabled response used by value.
            return ResponseEntity.notFound().build();
        }
        try {
            Writer writer = new StringWriter();
            TextFormat.write004(writer, monitorInitializer.getCollectorRegistry().metricFamilySamples());
            return ResponseEntity.ok()
                    .header("Content-Type", "text/plain; version=0.0.4; charset=utf-8")
                    .body(writer.toString());
        } catch (IOException e) {
            throw new RuntimeException("Writing metrics failed", e);
        }

    }
}
