/*
 * Publishes the attributes of each JMX MBean whose j2eeType is WebModule as Micrometer gauges,
 * through the overridden customMetricsRegister hook. For each matching object name, the callback
 * queries mBeanServer. Text attributes become a tag on a gauge whose value is always
 * NON_METRICS_VALUE. Counts and times are read again each time their gauge is sampled. Every gauge
 * also carries the allTag tags handed to the callback.
 */
package com.melnetix.springboot.monitor.actuator.binder.webmodule;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.springboot.monitor.actuator.binder.AbstractJmxBaseMetrics;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import java.util.Collections;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

public class WebModuleMetrics extends AbstractJmxBaseMetrics {
    /**
     * The two constructors differ only in the tags given to the base class; this one passes an
     * empty list.
     */
    public WebModuleMetrics() {
        super(Collections.emptyList());
    }


    public WebModuleMetrics(Iterable<Tag> tags) {
        super(tags);
    }


    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        // The callback gets the MBean object name to query and the tag set for each gauge; every
        // gauge below applies .tags(allTag), so all meters of one module share those tags.
        registerMetricsEventually("j2eeType", "WebModule", (name, allTag) -> {

            // Informational gauges report -9999 and carry the actual value in a tag
            String baseName = safeString(() -> mBeanServer.getAttribute(name, "baseName"));
            if (StringUtils.isNotEmpty(baseName) && !baseName.equalsIgnoreCase("null")) {
                Gauge.builder("melnetix.webmodule.baseName", mBeanServer, (result) -> NON_METRICS_VALUE)
                        .tags(allTag)
                        .tag("melnetix.webmodule.baseName", baseName)
                        .description("\u5e94\u7528\u540d\u79f0")
                        .register(registry);
            }

            // Unlike baseName and workDir, path is tagged without the null check, so the tag
            // carries whatever safeString returns; encodedPath, delegate, cookies and
            // ignoreAnnotations follow the same pattern.
            Gauge.builder("melnetix.webmodule.path", mBeanServer, (result) -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.path", safeString(() -> mBeanServer.getAttribute(name, "path")))
                    .description("\u5e94\u7528\u8def\u5f84")
                    .register(registry);

            Gauge.builder("melnetix.webmodule.encodedPath", mBeanServer, (result) -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.encodedPath", safeString(() -> mBeanServer.getAttribute(name, "encodedPath")))
                    .description("URL\u7f16\u7801\u5e94\u7528\u8def\u5f84")
                    .register(registry);

            // Same guard as baseName: a workDir of "" or "null" leaves this module with no workDir
            // gauge.
            String workDir = safeString(() -> mBeanServer.getAttribute(name, "workDir"));
            if (StringUtils.isNotEmpty(workDir) && !workDir.equalsIgnoreCase("null")) {
                Gauge.builder("melnetix.webmodule.workDir", mBeanServer, (result) -> NON_METRICS_VALUE)
                        .tags(allTag)
                        .tag("melnetix.webmodule.workDir", workDir)
                        .description("\u5e94\u7528\u5de5\u4f5c\u76ee\u5f55")
                        .register(registry);
            }


            Gauge.builder("melnetix.webmodule.delegate", mBeanServer, (value) -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.delegate", safeString(() -> mBeanServer.getAttribute(name, "delegate")))
                    .description("\u7236\u4f18\u5148\u52a0\u8f7d")
                    .register(registry);

            // Numeric gauges query the MBean again on each sample. The lambda ignores its
            // mBeanServer argument and closes over name, so the value follows the live attribute
            // rather than the value at registration.
            Gauge.builder("melnetix.webmodule.requestCount", mBeanServer, (s) -> safeLong(() -> mBeanServer.getAttribute(name, "requestCount")))
                    .tags(allTag)
                    .description("\u5e94\u7528\u8bf7\u6c42\u6570")
                    .register(registry);

            Gauge.builder("melnetix.webmodule.errorCount", mBeanServer, (s) -> safeLong(() -> mBeanServer.getAttribute(name, "errorCount")))
                    .tags(allTag)
                    .description("\u5e94\u7528\u8bf7\u6c42\u9519\u8bef\u6570")
                    .register(registry);

            Gauge.builder("melnetix.webmodule.processingTime", mBeanServer, (s) -> safeLong(() -> mBeanServer.getAttribute(name, "processingTime")))
                    .tags(allTag)
                    .description("\u5e94\u7528\u8bf7\u6c42\u5904\u7406\u65f6\u95f4")
                    .register(registry);

            Gauge.builder("melnetix.webmodule.maxTime", mBeanServer, (s) -> safeLong(() -> mBeanServer.getAttribute(name, "maxTime")))
                    .tags(allTag)
                    .description("\u5e94\u7528\u4e0a\u4e0b\u6587\u4e2d\u6240\u6709servlet\u6700\u5927\u6267\u884c\u65f6\u95f4")
                    .register(registry);

            Gauge.builder("melnetix.webmodule.minTime", mBeanServer, (s) -> safeLong(() -> mBeanServer.getAttribute(name, "minTime")))
                    .tags(allTag)
                    .description("\u5e94\u7528\u4e0a\u4e0b\u6587\u4e2d\u6240\u6709servlet\u7684\u6700\u5c0f\u6267\u884c\u65f6\u95f4")
                    .register(registry);


            Gauge.builder("melnetix.webmodule.sessionTimeout", mBeanServer, (s) -> safeLong(() -> mBeanServer.getAttribute(name, "sessionTimeout")))
                    .tags(allTag)
                    .description("\u4f1a\u8bdd\u8d85\u65f6\u65f6\u95f4")
                    .register(registry);

            // startTime is read twice. The gauge value is read on each sample, while the
            // date-string tag is built once, now. If the attribute changes later, the tag still
            // shows the start time seen at registration.
            Gauge.builder("melnetix.webmodule.startTime", mBeanServer, (result) -> safeLong(() -> mBeanServer.getAttribute(name, "startTime")))
                    .tags(allTag)
                    .tag("melnetix.webmodule.startTime", timeStamp2DateString(safeLong(() -> mBeanServer.getAttribute(name, "startTime"))))
                    .description("\u5e94\u7528\u542f\u52a8\u65f6\u95f4")
                    .register(registry);


            // startupTime is read through safeDouble instead of safeLong, and it is the only gauge
            // here with a base unit, milliseconds.
            Gauge.builder("melnetix.webmodule.startupTime", mBeanServer, (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "startupTime")))
                    .tags(allTag)
                    .description("\u5e94\u7528\u542f\u52a8\u8017\u65f6")
                    .baseUnit("ms")
                    .register(registry);

            Gauge.builder("melnetix.webmodule.cookies", mBeanServer, (result) -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.cookies", safeString(() -> mBeanServer.getAttribute(name, "cookies")))
                    .description("\u662f\u5426\u57fa\u4e8eCookie\u5b58\u53d6\u4f1a\u8bddID")
                    .register(registry);

            Gauge.builder("melnetix.webmodule.ignoreAnnotations", mBeanServer, (result) -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.ignoreAnnotations", safeString(() -> mBeanServer.getAttribute(name, "ignoreAnnotations")))
                    .description("\u5ffd\u7565\u6ce8\u89e3")
                    .register(registry);

        });

    }
}
