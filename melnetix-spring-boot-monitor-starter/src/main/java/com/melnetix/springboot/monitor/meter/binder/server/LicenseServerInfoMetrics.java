/*
 * Publishes server and license details as tag-only gauges. Each gauge's value function returns the
 * constant NON_METRICS_VALUE, so the useful text is in the tag value, which is read once when the
 * gauge is built. Server details come from attributes of the MBean named in the
 * registerMetricsEventually callback for the key type=Server, together with that MBean's full tag
 * set. License details come from LicenseSDKProvider and are registered only when it returns
 * license info. They carry the plain tags field instead of the per-MBean allTag.
 */
package com.melnetix.springboot.monitor.meter.binder.server;

import com.tongtech.commons.license.LicenseSDKProvider;
import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

/**
 * Server信息
 * <p>
 * Server由JMX指标控制
 */
public class LicenseServerInfoMetrics extends AbstractJmxBaseMetrics {
    public LicenseServerInfoMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    /**
     * The server gauges are built inside the callback. The license gauges are built directly in
     * this method after registerMetricsEventually returns, so they do not depend on any Server
     * MBean being present.
     */
    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        // The callback receives the MBean name and allTag. Each attribute is read through
        // safeString, so serverInfo, serverNumber and serverBuilt become fixed text tags taken at
        // that moment. The metric names and attributes match those used in MelneTixServerMetrics.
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

        });

        //license信息
        if (LicenseSDKProvider.getLicenseInfo() != null) {
            //用户单位
            Gauge.builder("melnetix.license.consumer.name", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(tags)
                    .tag("melnetix.license.consumer.name", safeString(LicenseSDKProvider.getLicenseInfo()::getCustomerName))
                    .description("用户单位")
                    .register(registry);

            // The project name comes from the license info, which is fetched again from
            // LicenseSDKProvider for this gauge, as for each license gauge. The method reference
            // binds to the object returned at this point.
            Gauge.builder("melnetix.license.project.name", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(tags)
                    .tag("melnetix.license.project.name", safeString(LicenseSDKProvider.getLicenseInfo()::getProjectName))
                    .description("项目名称")
                    .register(registry);

            // The product name is kept as a tag, like the other license fields. Once registered,
            // the tag is fixed, so a later change in the license info is not seen by this gauge.
            Gauge.builder("melnetix.license.product.name", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(tags)
                    .tag("melnetix.license.product.name", safeString(LicenseSDKProvider.getLicenseInfo()::getMelneTixName))
                    .description("产品名称")
                    .register(registry);

            //TongWeb类型
            Gauge.builder("melnetix.license.edition", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(tags)
                    .tag("melnetix.license.edition", safeString(LicenseSDKProvider.getLicenseInfo()::getMelneTixEdition))
                    .description("TongWeb类型")
                    .register(registry);

            //TongWeb版本
            Gauge.builder("melnetix.license.version", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(tags)
                    .tag("melnetix.license.version", safeString(LicenseSDKProvider.getLicenseInfo()::getMelneTixVersion))
                    .description("TongWeb版本")
                    .register(registry);

            //过期时间
            Gauge.builder("melnetix.license.expire.date", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(tags)
                    .tag("melnetix.license.expire.date", safeString(LicenseSDKProvider.getLicenseInfo()::getEndDate))
                    .description("过期时间")
                    .register(registry);

            //最大实例数
            Gauge.builder("melnetix.license.max.number", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(tags)
                    .tag("melnetix.license.max.number", safeString(LicenseSDKProvider.getLicenseInfo()::getMaxNumber))
                    .description("最大实例数")
                    .register(registry);
        }
    }
}
