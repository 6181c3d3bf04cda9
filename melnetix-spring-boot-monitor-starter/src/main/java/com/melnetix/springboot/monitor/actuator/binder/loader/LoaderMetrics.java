/*
 * Publishes class-loader details from JMX as Micrometer gauges. For each MBean with type=Loader,
 * the callback registers three gauges whose value is always NON_METRICS_VALUE. The real data
 * (class name, delegate flag, reloadable flag) travels in a tag whose key equals the gauge name.
 */
package com.melnetix.springboot.monitor.actuator.binder.loader;

import com.melnetix.springboot.monitor.actuator.binder.AbstractJmxBaseMetrics;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import java.util.Collections;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

/**
 * 类加载器指标
 */
public class LoaderMetrics extends AbstractJmxBaseMetrics {

    public LoaderMetrics() {
        super(Collections.emptyList());
    }

    public LoaderMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry){
        // The callback gets the MBean's ObjectName as name, plus the tags to attach. Each
        // attribute is read once, while its gauge is built, so the tag keeps that snapshot and
        // later MBean changes never show up.
        registerMetricsEventually("type", "Loader", (name, allTag) -> {
            Gauge.builder("melnetix.loader.loaderClass", mBeanServer, result -> NON_METRICS_VALUE).tags(allTag)
                    .tag("melnetix.loader.loaderClass", safeString(() -> mBeanServer.getAttribute(name, "className")))
                    .description("类加载器全名称")
                    .register(registry);

            Gauge.builder("melnetix.loader.delegate", mBeanServer, result -> NON_METRICS_VALUE).tags(allTag)
                    .tag("melnetix.loader.delegate", safeString(() -> mBeanServer.getAttribute(name, "delegate")))
                    .description("父优先加载")
                    .register(registry);

            Gauge.builder("melnetix.loader.reloadable", mBeanServer, result -> NON_METRICS_VALUE).tags(allTag)
                    .tag("melnetix.loader.reloadable", safeString(() -> mBeanServer.getAttribute(name, "reloadable")))
                    .description("可重加载")
                    .register(registry);
        });
    }
}
