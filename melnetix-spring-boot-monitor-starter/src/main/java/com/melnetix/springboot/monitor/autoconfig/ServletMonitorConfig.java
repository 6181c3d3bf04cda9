/*
 * Sets up monitoring for a servlet web application. It imports the same endpoint configuration and
 * MonitorInitializer as the reactive setup, uses the servlet server customizer instead, and adds a
 * request-timing filter. The filter and MonitorInitializer share one RequestMetrics: the
 * initializer binds it to its registry on ApplicationReadyEvent, and the filter feeds it.
 */
package com.melnetix.springboot.monitor.autoconfig;

import com.melnetix.springboot.monitor.configure.EndpointConfigure;
import com.melnetix.springboot.monitor.initialize.ServletActuatorInitializer;
import com.melnetix.springboot.monitor.meter.autoconfig.MonitorInitializer;
import com.melnetix.springboot.monitor.meter.autoconfig.MonitorProperties;
import com.melnetix.springboot.monitor.meter.binder.request.RequestMetrics;
import com.melnetix.springboot.monitor.meter.binder.request.RequestMonitorFilter;

import java.util.Collections;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Import({EndpointConfigure.class, ServletActuatorInitializer.class, MonitorInitializer.class})
public class ServletMonitorConfig {

    /**
     * Times every request on the monitor's registry; one slower than
     * {@code management.monitor.slow-request-time} (ms) also counts as slow.
     */
    @Bean
    @ConditionalOnProperty(name = "management.monitor.request.enable", havingValue = "true", matchIfMissing = true)
    public FilterRegistrationBean<RequestMonitorFilter> requestMonitorFilter(MonitorInitializer monitorInitializer,
                                                                             MonitorProperties properties) {
        // The filter bean is created unless management.monitor.request.enable is set to something
        // other than true. RequestMetrics gets no extra tags; its clearing period (600000 ms by
        // default) and switch (off by default) come from MonitorProperties.
        RequestMetrics requestMetrics = new RequestMetrics(Collections.emptyList());
        requestMetrics.setClearSlowRequestPeriod(properties.getClearSlowRequestPeriod());
        requestMetrics.setClearSlowRequestSwitch(properties.isClearSlowRequestSwitch());
        // Queued, not bound here; binding waits for the application-ready event.
        monitorInitializer.addMeterBinder(requestMetrics);
        RequestMonitorFilter filter = new RequestMonitorFilter(requestMetrics);
        filter.setSlowRequestTime(properties.getSlowRequestTime());
        // No URL patterns are set, so Spring Boot maps the filter to every request.
        return new FilterRegistrationBean<>(filter);
    }

}
