/*
 * Registers the MelneTix request-metrics web filter for reactive web apps, after the standard
 * metrics auto-configurations. The imported post-processor removes the stock webfluxMetrics
 * definition so that only this filter is used. The filter's metric name and auto-time flag are
 * read from MetricsProperties, through either of two property layouts.
 */
package com.melnetix.springboot.autoconfigure.metrics.web.reactive;

import com.melnetix.springboot.actuate.metrics.web.reactive.server.MetricsWebFilter;
import com.melnetix.util.CompatibleUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.lang.reflect.Method;

import org.springframework.boot.actuate.autoconfigure.metrics.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsProperties;
import org.springframework.boot.actuate.autoconfigure.metrics.export.simple.SimpleMetricsExportAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.web.reactive.WebFluxMetricsAutoConfiguration;
import org.springframework.boot.actuate.metrics.web.reactive.server.WebFluxTagsProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Auto-configuration to enable the collection of metrics
 * from MelneTix applications using Spring WebFlux.
 *
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter({ MetricsAutoConfiguration.class, CompositeMeterRegistryAutoConfiguration.class,
		SimpleMetricsExportAutoConfiguration.class, WebFluxMetricsAutoConfiguration.class })
@ConditionalOnClass(MeterRegistry.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@Import(MetricsBeanDefinitionRegistryPostProcessor.class)
public class MelneTixWebFluxMetricsAutoConfiguration {

	private final MetricsProperties properties;

	public MelneTixWebFluxMetricsAutoConfiguration(MetricsProperties properties) {
		this.properties = properties;
	}

	// The bean name differs from webfluxMetrics, so it stays in place when that definition is
	// removed.
	@Bean
	public MetricsWebFilter twWebfluxMetrics(MeterRegistry registry, WebFluxTagsProvider tagConfigurer) {
		String metricName;
		boolean autoTime;

		// When the lookup returns a method, it is called reflectively on the server properties. A
		// null result switches to the nested request.metricName property instead.
		Method method = CompatibleUtil.findGetRequestsMetricNameMethod();

		if (method!=null){
			metricName = (String) CompatibleUtil.invokeGetRequestsMetricName(method,properties.getWeb().getServer());
		} else {
			metricName = properties.getWeb().getServer().getRequest().getMetricName();
		}

		Method autoTimeMethod = CompatibleUtil.findIsAutoTimeRequestsMethod();

		if (autoTimeMethod!=null){
			// The result is unboxed into a primitive boolean, so a null return would raise a
			// NullPointerException here.
			autoTime = (Boolean) CompatibleUtil.invokeIsAutoTimeRequests(autoTimeMethod,properties.getWeb().getServer());
		} else {
			autoTime = properties.getWeb().getServer().getRequest().getAutotime().isEnabled();
		}

		return new MetricsWebFilter(registry, tagConfigurer,
				metricName, autoTime);
	}
}
