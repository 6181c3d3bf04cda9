/*
 * Imports MonitorInitializer and ActuatorInitializer; through their own imports this also brings
 * in the Prometheus configuration and EndpointConfigure's endpoint beans.
 */
package com.melnetix.springboot.v1.x.monitor.autoconfig;

import com.melnetix.springboot.v1.x.monitor.initialize.ActuatorInitializer;
import com.melnetix.springboot.v1.x.monitor.meter.autoconfig.MonitorInitializer;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({MonitorInitializer.class, ActuatorInitializer.class})
public class MonitorConfig {
}
