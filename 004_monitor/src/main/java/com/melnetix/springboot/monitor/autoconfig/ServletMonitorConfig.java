package com.melnetix.springboot.monitor.autoconfig;

import com.melnetix.springboot.monitor.configure.EndpointConfigure;
import com.melnetix.springboot.monitor.initialize.ServletActuatorInitializer;
import com.melnetix.springboot.monitor.meter.autoconfig.MonitorInitializer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Applies only when the application is a servlet web application. It imports the same endpoint and
 * monitor beans as the reactive config, but with the servlet customizer.
 */
@Configuration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Import({EndpointConfigure.class, ServletActuatorInitializer.class, MonitorInitializer.class})
public class ServletMonitorConfig {
}
