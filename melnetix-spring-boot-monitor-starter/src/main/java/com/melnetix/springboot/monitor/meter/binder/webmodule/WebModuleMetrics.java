/*
 * Publishes details and counters of the web module MBean handed over for the key
 * j2eeType=WebModule. Descriptive attributes such as path, delegate, cookies and the start time
 * are read once and stored as tag values on gauges whose value is the constant NON_METRICS_VALUE.
 * Counters are read from the MBean again on each gauge reading, through safeLong or safeDouble.
 * These are requestCount, errorCount, processingTime, maxTime, minTime, sessionTimeout and
 * startupTime. The baseName and workDir gauges are left out when their text is empty or null.
 */
package com.melnetix.springboot.monitor.meter.binder.webmodule;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

/**
 * 应用模块指标数据
 * <p>
 * 应用模块由JMX指标控制
 */
public class WebModuleMetrics extends AbstractJmxBaseMetrics {
    /**
     * Tags are passed to the base class unchanged. They are not used directly here, since every
     * gauge takes allTag from the callback.
     */
    public WebModuleMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    /**
     * Reading happens at two different times. The baseName, workDir, startTime and other tag
     * values are taken at registration. The counter gauges query the MBean each time the registry
     * asks for a value, so their numbers follow the live module.
     */
    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        // The callback gets the MBean name and the full tag set. All gauges for one module share
        // that set, which keeps modules apart in the registry.
        registerMetricsEventually("j2eeType", "WebModule", (name, allTag) -> {

            // Read before the check, so the same text is both tested and used as the tag without a
            // second MBean call.
            String baseName = safeString(() -> mBeanServer.getAttribute(name, "baseName"));
            // Skips empty text and the word null in any letter case. A module without a base name
            // therefore gets no baseName gauge at all, rather than one with a blank or null tag.
            if (StringUtils.isNotEmpty(baseName)
                    && !baseName.equalsIgnoreCase("null")) {
                // 应用名称
                Gauge.builder("melnetix.webmodule.baseName", mBeanServer, result -> NON_METRICS_VALUE)
                        .tags(allTag)
                        .tag("melnetix.webmodule.baseName", baseName)
                        .description("应用名称")
                        .register(registry);

            }

            // 应用路径
            Gauge.builder("melnetix.webmodule.path", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.path", safeString(() -> mBeanServer.getAttribute(name, "path")))
                    .description("应用路径")
                    .register(registry);

            // URL编码应用路径
            Gauge.builder("melnetix.webmodule.encodedPath", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.encodedPath", safeString(() -> mBeanServer.getAttribute(name, "encodedPath")))
                    .description("URL编码应用路径")
                    .register(registry);

            // Same guard as for baseName: there is no workDir gauge when the attribute gives empty
            // text or null in any case.
            String workDir = safeString(() -> mBeanServer.getAttribute(name, "workDir"));
            if (StringUtils.isNotEmpty(workDir) && !workDir.equalsIgnoreCase("null")) {
                // 应用工作目录
                Gauge.builder("melnetix.webmodule.workDir", mBeanServer, result -> NON_METRICS_VALUE)
                        .tags(allTag)
                        .tag("melnetix.webmodule.workDir", workDir)
                        .description("应用工作目录")
                        .register(registry);

            }

            // 应用父优先加载
            Gauge.builder("melnetix.webmodule.delegate", mBeanServer, value -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.delegate", safeString(() -> mBeanServer.getAttribute(name, "delegate")))
                    .description("应用父优先加载")
                    .register(registry);

            // 应用请求数
            Gauge.builder("melnetix.webmodule.requestCount", mBeanServer, s -> safeLong(() -> mBeanServer.getAttribute(name, "requestCount")))
                    .tags(allTag)
                    .description("应用请求数")
                    .register(registry);

            // 应用请求错误数
            Gauge.builder("melnetix.webmodule.errorCount", mBeanServer, s -> safeLong(() -> mBeanServer.getAttribute(name, "errorCount")))
                    .tags(allTag)
                    .description("应用请求错误数")
                    .register(registry);

            // 应用请求处理时间
            Gauge.builder("melnetix.webmodule.processingTime", mBeanServer, s -> safeLong(() -> mBeanServer.getAttribute(name, "processingTime")))
                    .tags(allTag)
                    .description("应用请求处理时间")
                    .register(registry);

            // 应用上下文中所有servlet最大执行时间
            Gauge.builder("melnetix.webmodule.maxTime", mBeanServer, s -> safeLong(() -> mBeanServer.getAttribute(name, "maxTime")))
                    .tags(allTag)
                    .description("应用上下文中所有servlet最大执行时间")
                    .register(registry);

            // 应用上下文中所有servlet的最小执行时间
            Gauge.builder("melnetix.webmodule.minTime", mBeanServer, s -> safeLong(() -> mBeanServer.getAttribute(name, "minTime")))
                    .tags(allTag)
                    .description("应用上下文中所有servlet的最小执行时间")
                    .register(registry);

            //会话超时时间
            Gauge.builder("melnetix.webmodule.sessionTimeout", mBeanServer, s -> safeLong(() -> mBeanServer.getAttribute(name, "sessionTimeout")))
                    .tags(allTag)
                    .description("会话超时时间")
                    .register(registry);

            // Read once. The start time is turned into date text for the tag and does not change
            // after registration. startupTime below is reported in ms.
            long startTime = safeLong(() -> mBeanServer.getAttribute(name, "startTime"));
            //应用启动时间
            Gauge.builder("melnetix.webmodule.startTime", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.startTime", timeStamp2DateString(startTime))
                    .description("应用启动时间")
                    .register(registry);

            // 应用启动耗时
            Gauge.builder("melnetix.webmodule.startupTime", mBeanServer, s -> safeDouble(() -> mBeanServer.getAttribute(name, "startupTime")))
                    .tags(allTag)
                    .description("应用启动耗时")
                    .baseUnit("ms")
                    .register(registry);

            //启动应用是否基于Cookie存取会话ID
            Gauge.builder("melnetix.webmodule.cookies", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.cookies", safeString(() -> mBeanServer.getAttribute(name, "cookies")))
                    .description("是否基于Cookie存取会话ID")
                    .register(registry);

            //注解忽略配置标签
            Gauge.builder("melnetix.webmodule.ignoreAnnotations", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.ignoreAnnotations", safeString(() -> mBeanServer.getAttribute(name, "ignoreAnnotations")))
                    .description("忽略注解")
                    .register(registry);

        });
    }
}
