/*
 * Activates monitoring only in a reactive web application by importing the endpoint configuration,
 * the reactive server customizer that checks the MBean registry flag, and MonitorInitializer; it
 * declares no beans of its own.
 */
package com.melnetix.springboot.monitor.autoconfig;

import com.melnetix.springboot.monitor.configure.EndpointConfigure;
import com.melnetix.springboot.monitor.initialize.ReactiveActuatorInitializer;
import com.melnetix.springboot.monitor.meter.autoconfig.MonitorInitializer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@Import({EndpointConfigure.class, ReactiveActuatorInitializer.class, MonitorInitializer.class})
public class ReactiveMonitorConfig {
}
