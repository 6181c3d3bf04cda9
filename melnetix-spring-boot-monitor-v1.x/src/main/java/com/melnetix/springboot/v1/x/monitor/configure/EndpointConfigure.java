package com.melnetix.springboot.v1.x.monitor.configure;

import com.melnetix.springboot.v1.x.monitor.actuator.endpoint.MelneTixMonitorEndpoint;
import com.melnetix.springboot.v1.x.monitor.actuator.endpoint.MelneTixMonitorMvcEndpoint;
import com.melnetix.springboot.v1.x.monitor.meter.autoconfig.MonitorInitializer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The scan finds the JmxDataCollector beans that are injected as a list into
 * MelneTixMonitorEndpoint.
 */
@Configuration
@ComponentScan(basePackages = "com.melnetix.springboot.v1.x.monitor.actuator.collector.*")
public class EndpointConfigure {
    /**
     * An application-defined endpoint bean replaces this one.
     */
    @Bean
    @ConditionalOnMissingBean
    public MelneTixMonitorEndpoint melneTixMonitorEndpoint()
    {
        return new MelneTixMonitorEndpoint();
    }

    /**
     * Wraps whichever MelneTixMonitorEndpoint bean exists, so a replaced endpoint is still served
     * over MVC.
     */
    @Bean
    @ConditionalOnMissingBean
    public MelneTixMonitorMvcEndpoint melneTixMonitorMvcEndpoint(MelneTixMonitorEndpoint melneTixMonitorEndpoint,
            MonitorInitializer monitorInitializer)
    {
        return new MelneTixMonitorMvcEndpoint(melneTixMonitorEndpoint, monitorInitializer);
    }
}
