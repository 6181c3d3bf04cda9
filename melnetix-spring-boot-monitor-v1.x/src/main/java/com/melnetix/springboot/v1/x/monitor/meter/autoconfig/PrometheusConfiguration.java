/*
 * Adds Prometheus scrape endpoint beans to the management context when AbstractEndpoint is on the
 * classpath. The plain endpoint wraps the MonitorInitializer bean. The MVC endpoint is created
 * only when the "monitorprometheus" endpoint is enabled, and it delegates to the plain endpoint,
 * so it depends on that bean existing first.
 */
package com.melnetix.springboot.v1.x.monitor.meter.autoconfig;

import com.melnetix.springboot.v1.x.monitor.meter.export.prometheus.PrometheusScrapeEndpoint;
import com.melnetix.springboot.v1.x.monitor.meter.export.prometheus.PrometheusScrapeMvcEndpoint;

import org.springframework.boot.actuate.autoconfigure.ManagementContextConfiguration;
import org.springframework.boot.actuate.condition.ConditionalOnEnabledEndpoint;
import org.springframework.boot.actuate.endpoint.AbstractEndpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;

public class PrometheusConfiguration
{
	/**
	 * The conditions sit on this nested class, so neither bean is created when AbstractEndpoint is
	 * absent.
	 */
	@ManagementContextConfiguration
	@ConditionalOnClass(AbstractEndpoint.class)
	public static class PrometheusScrapeEndpointConfiguration {

		@Bean
		public PrometheusScrapeEndpoint prometheusEndpoint(MonitorInitializer monitorInitializer)
		{
			return new PrometheusScrapeEndpoint(monitorInitializer);
		}

		@Bean
		@ConditionalOnEnabledEndpoint("monitorprometheus")
		public PrometheusScrapeMvcEndpoint prometheusMvcEndpoint(PrometheusScrapeEndpoint delegate)
		{
			return new PrometheusScrapeMvcEndpoint(delegate);
		}
	}
}
