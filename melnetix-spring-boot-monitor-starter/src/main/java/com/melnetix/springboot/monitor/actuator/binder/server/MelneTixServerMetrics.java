/*
 * Registers three server-information gauges (serverInfo, serverNumber, serverBuilt) for each
 * type=Server object name, and only while the showServerInfo flag is on. It is the server part of
 * the license binder without the license gauges. Each gauge's value is the fixed
 * NON_METRICS_VALUE, and the text read from the MBean is a tag fixed at registration.
 */
package com.melnetix.springboot.monitor.actuator.binder.server;

import com.melnetix.springboot.monitor.actuator.binder.AbstractJmxBaseMetrics;
import com.melnetix.springboot.autoconfigure.web.ServerProperties;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

public class MelneTixServerMetrics extends AbstractJmxBaseMetrics {

    /**
     * Filled by Spring field injection, so it is set only on an instance the container manages;
     * customMetricsRegister dereferences it, so bindTo must run after injection.
     */
    @Autowired
    private ServerProperties melneTixProperties;

    /**
     * Starts with no binder tags of its own.
     */
    public MelneTixServerMetrics() {
        super(Collections.emptyList());
    }

    public MelneTixServerMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        boolean showServerInfo = melneTixProperties.getMelnetix().getActuatorMonitor().isShowServerInfo();
        if (showServerInfo) {
            registerMetricsEventually("type", "Server", (name, allTag) -> {

                // The attribute is read once here, at build time, and stored as the tag value; the
                // gauge itself never rereads it.
                Gauge.builder("melnetix.server.serverInfo", mBeanServer, result -> NON_METRICS_VALUE).tags(allTag)
                        .tag("melnetix.server.serverInfo", safeString(() -> mBeanServer.getAttribute(name, "serverInfo")))
                        .description("服务器信息")
                        .register(registry);

                Gauge.builder("melnetix.server.serverNumber", mBeanServer, result -> NON_METRICS_VALUE).tags(allTag)
                        .tag("melnetix.server.serverNumber", safeString(() -> mBeanServer.getAttribute(name, "serverNumber")))
                        .description("服务器版本号")
                        .register(registry);

                Gauge.builder("melnetix.server.serverBuilt", mBeanServer, result -> NON_METRICS_VALUE).tags(allTag)
                        .tag("melnetix.server.serverBuilt", safeString(() -> mBeanServer.getAttribute(name, "serverBuilt")))
                        .description("服务器构建日期")
                        .register(registry);

            });
        }
    }
}
