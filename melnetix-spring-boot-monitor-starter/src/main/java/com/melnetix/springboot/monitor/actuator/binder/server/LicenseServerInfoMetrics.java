/*
 * Publishes server and license details as gauges whose value is the fixed NON_METRICS_VALUE and
 * whose information sits in a tag. When bound, customMetricsRegister reads the showServerInfo flag
 * from the properties given to the constructor, and nothing is registered when it is off. When it
 * is on, three server gauges are built for each object name that registerMetricsEventually hands
 * over for type=Server. Seven license gauges are registered straight away, without waiting for any
 * MBean, when the license provider returns license data.
 */
package com.melnetix.springboot.monitor.actuator.binder.server;

import com.tongtech.commons.license.LicenseSDKProvider;
import com.melnetix.springboot.monitor.actuator.binder.AbstractJmxBaseMetrics;
import com.melnetix.springboot.autoconfigure.web.ServerProperties;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

/**
 * 获取服务器和license信息
 */

public class LicenseServerInfoMetrics extends AbstractJmxBaseMetrics {

    /**
     * Set only by the constructor and dereferenced on every bind to read the showServerInfo flag,
     * so it has to be non-null by the time bindTo runs.
     */
    private ServerProperties melneTixProperties;

    public LicenseServerInfoMetrics(Iterable<Tag> tags, ServerProperties melneTixProperties) {
        super(tags);
        this.melneTixProperties = melneTixProperties;
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        boolean showServerInfo = melneTixProperties.getMelnetix().getActuatorMonitor().isShowServerInfo();
        if (showServerInfo) {
            // The callback receives an object name and its combined tags; every gauge built inside
            // it uses those tags, so MBeans of the same type stay apart.
            registerMetricsEventually("type", "Server", (name, allTag) -> {
                // The tag text is computed once, while the gauge is being built, so a scrape shows
                // the attribute as it was at registration and not its current value.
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


            // The license gauges carry only the binder's own tags, not the per-object allTag,
            // because they belong to no MBean; getLicenseInfo is called again for each gauge
            // rather than once.
            if (LicenseSDKProvider.getLicenseInfo() != null) {
                Gauge.builder("melnetix.license.consumer.name", mBeanServer, result -> NON_METRICS_VALUE).tags(tags)
                        .tag("melnetix.license.consumer.name", safeString(LicenseSDKProvider.getLicenseInfo()::getCustomerName))
                        .description("用户单位")
                        .register(registry);

                Gauge.builder("melnetix.license.project.name", mBeanServer, result -> NON_METRICS_VALUE).tags(tags)
                        .tag("melnetix.license.project.name", safeString(LicenseSDKProvider.getLicenseInfo()::getProjectName))
                        .description("项目名称")
                        .register(registry);

                Gauge.builder("melnetix.license.product.name", mBeanServer, result -> NON_METRICS_VALUE).tags(tags)
                        .tag("melnetix.license.product.name", safeString(LicenseSDKProvider.getLicenseInfo()::getMelneTixName))
                        .description("产品名称")
                        .register(registry);

                Gauge.builder("melnetix.license.edition", mBeanServer, result -> NON_METRICS_VALUE).tags(tags)
                        .tag("melnetix.license.edition", safeString(LicenseSDKProvider.getLicenseInfo()::getMelneTixEdition))
                        .description("TongWeb类型")
                        .register(registry);

                Gauge.builder("melnetix.license.version", mBeanServer, result -> NON_METRICS_VALUE).tags(tags)
                        .tag("melnetix.license.version", safeString(LicenseSDKProvider.getLicenseInfo()::getMelneTixVersion))
                        .description("TongWeb版本")
                        .register(registry);

                Gauge.builder("melnetix.license.expire.date", mBeanServer, result -> NON_METRICS_VALUE).tags(tags)
                        .tag("melnetix.license.expire.date", safeString(LicenseSDKProvider.getLicenseInfo()::getEndDate))
                        .description("过期时间")
                        .register(registry);

                // Like the other license gauges, the maximum instance count is exposed as tag
                // text, so it cannot be compared or summed as a number.
                Gauge.builder("melnetix.license.max.number", mBeanServer, result -> NON_METRICS_VALUE).tags(tags)
                        .tag("melnetix.license.max.number", safeString(LicenseSDKProvider.getLicenseInfo()::getMaxNumber))
                        .description("最大实例数")
                        .register(registry);
            }

        }
    }
}
