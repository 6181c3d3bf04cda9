/*
 * Container lifecycle listener that binds server-info metrics. On the start event it fetches the
 * MeterRegistry and ServerProperties beans from the Spring context and binds a new
 * LicenseServerInfoMetrics to that registry; it ignores every other event type.
 */
package com.melnetix.springboot.monitor.actuator.binder.server;

import com.melnetix.container.LifecycleEvent;
import com.melnetix.container.LifecycleListener;
import com.melnetix.springboot.autoconfigure.web.ServerProperties;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collections;

import org.springframework.context.ApplicationContext;

/**
 * container启动监听。
 */
public class MelneTixServerInfoMonitorListener implements LifecycleListener {

    /**
     * Kept without being queried until start, because the listener is created while the container
     * is being configured.
     */
    private ApplicationContext applicationContext;

    public MelneTixServerInfoMonitorListener(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }


    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        // Only the "start" event binds, and each start builds a new binder. getBean throws if no
        // MeterRegistry or ServerProperties bean exists.
        if (event.getType().equals("start")) {
            //在服务启动后，通过applicationContext 获取Registry
            MeterRegistry meterRegistry = applicationContext.getBean(MeterRegistry.class);
            ServerProperties melneTixProperties = applicationContext.getBean(ServerProperties.class);
            // With an empty tag list, no common tags are added here; the binder gets only the
            // server properties.
            LicenseServerInfoMetrics myMetricsBinder = new LicenseServerInfoMetrics(Collections.emptyList(), melneTixProperties);
            myMetricsBinder.bindTo(meterRegistry);
        }
    }
}
