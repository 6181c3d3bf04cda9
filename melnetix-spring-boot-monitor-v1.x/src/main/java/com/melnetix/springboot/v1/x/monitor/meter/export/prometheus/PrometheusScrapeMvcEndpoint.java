/*
 * Adapts the scrape endpoint to Spring MVC. The override adds only a GetMapping, so GET requests
 * reach the adapter's invoke, which forwards to the delegate.
 */
package com.melnetix.springboot.v1.x.monitor.meter.export.prometheus;

import org.springframework.boot.actuate.endpoint.mvc.EndpointMvcAdapter;
import org.springframework.web.bind.annotation.GetMapping;

public class PrometheusScrapeMvcEndpoint extends EndpointMvcAdapter {
    public PrometheusScrapeMvcEndpoint(PrometheusScrapeEndpoint delegate) {
        super(delegate);
    }

    @Override
    @GetMapping
    public Object invoke() {
        return super.invoke();
    }
}
