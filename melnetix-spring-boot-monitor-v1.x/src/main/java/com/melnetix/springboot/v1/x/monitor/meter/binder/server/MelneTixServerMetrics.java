/*
 * Registers gauges for a server's JMX attributes and for license information. Each value is
 * carried as a tag, while the gauge itself returns the fixed NON_METRICS_VALUE.
 * customMetricsRegister passes a callback to the inherited registerMetricsEventually with key
 * "type" and value "Server". That callback reads four attributes through the inherited
 * mBeanServer, then schedules a MelneTixLicenseInstanceToolRunner one second later on the
 * inherited delayGetAttributeFromJmxService. The runner registers the license gauges on the same
 * registry with the same tags once LicenseSDKProvider returns license data, and polls while it
 * does not.
 */
package com.melnetix.springboot.v1.x.monitor.meter.binder.server;

import com.tongtech.commons.license.LicenseSDKProvider;
import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.springboot.v1.x.monitor.meter.binder.AbstractJmxBaseMetrics;

import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import static com.melnetix.springboot.v1.x.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

/**
 * MelneTix 服务器及 license 信息指标
 */
public class MelneTixServerMetrics extends AbstractJmxBaseMetrics {

    public MelneTixServerMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        // TongWeb服务器信息
        registerMetricsEventually("type", "Server", (name, allTag) -> {
            // Any Throwable inside this block is swallowed. A failure in one registration
            // therefore skips the later gauges and the scheduling of the license runner, and the
            // caller never sees it.
            try {
                // Each attribute is read once, when its gauge is built, through safeString on the
                // ObjectName handed to the callback; it is not re-read on later gauge reads.
                Gauge.builder("melnetix.server.serverInfo", mBeanServer, o -> NON_METRICS_VALUE).tags(allTag)
                        .tag("melnetix.server.serverInfo", safeString(() -> mBeanServer.getAttribute(name, "serverInfo")))
                        .description("服务器信息")
                        .register(registry);
                Gauge.builder("melnetix.server.serverNumber", mBeanServer, o -> NON_METRICS_VALUE).tags(allTag)
                        .tag("melnetix.server.serverNumber", safeString(() -> mBeanServer.getAttribute(name, "serverNumber")))
                        .description("服务器版本号")
                        .register(registry);
                Gauge.builder("melnetix.server.serverBuilt", mBeanServer, o -> NON_METRICS_VALUE).tags(allTag)
                        .tag("melnetix.server.serverBuilt", safeString(() -> mBeanServer.getAttribute(name, "serverBuilt")))
                        .description("服务器构建日期")
                        .register(registry);
                Gauge.builder("melnetix.server.address", mBeanServer, o -> NON_METRICS_VALUE).tags(allTag)
                        .tag("melnetix.server.address", safeString(() -> mBeanServer.getAttribute(name, "address")))
                        .description("监听停止服务器命令的地址")
                        .register(registry);
                // 延迟1秒后异步注册 license 相关指标
                delayGetAttributeFromJmxService.schedule(
                        new MelneTixLicenseInstanceToolRunner(mBeanServer,registry,allTag),
                        1L, TimeUnit.SECONDS);
            } catch (Throwable e) {
                //ignore
            }
        });
    }

    /**
     * Runs on the scheduler thread. Its fields hold the server, registry and tags passed in when
     * it was scheduled.
     */
    class MelneTixLicenseInstanceToolRunner implements Runnable {
        private MBeanServer mBeanServer;
        private MeterRegistry registry;
        private Iterable<Tag> tags;

        public MelneTixLicenseInstanceToolRunner(MBeanServer mBeanServer,MeterRegistry registry,Iterable<Tag> tags) {
            this.mBeanServer = mBeanServer;
            this.registry = registry;
            this.tags = tags;
        }
        @Override
        public void run() {
            // There are ten passes in total. Each pass either registers the seven license gauges
            // when license info is present or sleeps five seconds, so with no license the runner
            // ends after about fifty seconds.
            for (int i=0;i<10;i++) {
                if (LicenseSDKProvider.getLicenseInfo() != null) {
                    // 用户单位
                    Gauge.builder("melnetix.license.consumer.name", mBeanServer, o -> NON_METRICS_VALUE).tags(tags)
                            .tag("melnetix.license.consumer.name", safeString(LicenseSDKProvider.getLicenseInfo()::getCustomerName))
                            .description("用户单位")
                            .register(registry);
                    // 项目名称
                    Gauge.builder("melnetix.license.project.name", mBeanServer, o -> NON_METRICS_VALUE).tags(tags)
                            .tag("melnetix.license.project.name", safeString(LicenseSDKProvider.getLicenseInfo()::getProjectName))
                            .description("项目名称")
                            .register(registry);
                    // 产品名称
                    Gauge.builder("melnetix.license.product.name", mBeanServer, o -> NON_METRICS_VALUE).tags(tags)
                            .tag("melnetix.license.product.name", safeString(LicenseSDKProvider.getLicenseInfo()::getMelneTixName))
                            .description("产品名称")
                            .register(registry);
                    // TongWeb类型
                    Gauge.builder("melnetix.license.edition", mBeanServer, o -> NON_METRICS_VALUE).tags(tags)
                            .tag("melnetix.license.edition", safeString(LicenseSDKProvider.getLicenseInfo()::getMelneTixEdition))
                            .description("TongWeb类型")
                            .register(registry);
                    // TongWeb版本
                    Gauge.builder("melnetix.license.version", mBeanServer, o -> NON_METRICS_VALUE).tags(tags)
                            .tag("melnetix.license.version", safeString(LicenseSDKProvider.getLicenseInfo()::getMelneTixVersion))
                            .description("TongWeb版本")
                            .register(registry);
                    // 过期时间
                    Gauge.builder("melnetix.license.expire.date", mBeanServer, o -> NON_METRICS_VALUE).tags(tags)
                            .tag("melnetix.license.expire.date", safeString(LicenseSDKProvider.getLicenseInfo()::getEndDate))
                            .description("过期时间")
                            .register(registry);
                    // 最大实例数
                    Gauge.builder("melnetix.license.max.number", mBeanServer, o -> NON_METRICS_VALUE).tags(tags)
                            .tag("melnetix.license.max.number", safeString(LicenseSDKProvider.getLicenseInfo()::getMaxNumber))
                            .description("最大实例数")
                            .register(registry);
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag. Later sleep calls in this loop then throw
                        // at once, so the remaining passes run without waiting.
                        Thread.currentThread().interrupt();
                    }
                }
            }

        }
    }
}
