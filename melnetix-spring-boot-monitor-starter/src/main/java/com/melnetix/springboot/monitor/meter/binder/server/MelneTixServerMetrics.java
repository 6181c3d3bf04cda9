/*
 * Registers tag-only gauges describing the MBean handed over for the key type=Server. The
 * serverInfo, serverNumber, serverBuilt and address attributes are read once through safeString
 * and stored as tag values. Each gauge's value function returns the constant NON_METRICS_VALUE
 * without touching the MBean server. Unlike LicenseServerInfoMetrics, it adds the address gauge
 * and registers no license data.
 */
package com.melnetix.springboot.monitor.meter.binder.server;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

/**
 * Server信息
 * <br />
 * Server由JMX指标控制
 */
public class MelneTixServerMetrics extends AbstractJmxBaseMetrics {
    public MelneTixServerMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        // The callback gets the MBean name and its tag set. All four gauges use that set, so
        // gauges from different Server MBeans are told apart by those tags.
        registerMetricsEventually("type", "Server", (name, allTag) -> {
            //TongWeb的版本信息
            Gauge.builder("melnetix.server.serverInfo", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.server.serverInfo", safeString(() -> mBeanServer.getAttribute(name, "serverInfo")))
                    .description("服务器信息")
                    .register(registry);
            //服务器版本号
            Gauge.builder("melnetix.server.serverNumber", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.server.serverNumber", safeString(() -> mBeanServer.getAttribute(name, "serverNumber")))
                    .description("服务器版本号")
                    .register(registry);
            //服务器构建日期
            Gauge.builder("melnetix.server.serverBuilt", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.server.serverBuilt", safeString(() -> mBeanServer.getAttribute(name, "serverBuilt")))
                    .description("服务器构建日期")
                    .register(registry);

            // The address is where the server listens for the stop command. It is kept as text in
            // the tag, the same way as the other server details.
            Gauge.builder("melnetix.server.address", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.server.address", safeString(() -> mBeanServer.getAttribute(name, "address")))
                    .description("监听停止服务器命令的地址")
                    .register(registry);

        });
    }
}
