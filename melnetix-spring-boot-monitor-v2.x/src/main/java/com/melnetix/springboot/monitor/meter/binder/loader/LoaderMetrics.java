/*
 * Registers tag-only gauges for the class loader MBean handed over for the key type=Loader. The
 * className, delegate, reloadable and loaderRepositoriesString attributes are read once through
 * safeString and kept as tag values. Each gauge reports only the constant NON_METRICS_VALUE.
 */
package com.melnetix.springboot.monitor.meter.binder.loader;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

/**
 * 类加载器指标数据
 * <p>
 * 类加载器由JMX指标控制
 */
public class LoaderMetrics extends AbstractJmxBaseMetrics {
    public LoaderMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        // The callback receives the MBean name and its full tag set, which is applied to all four
        // gauges.
        registerMetricsEventually("type","Loader" , (name, allTag) -> {

            //tongweb类加载器全称
            Gauge.builder("melnetix.loader.loaderClass", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.loader.loaderClass", safeString(() -> mBeanServer.getAttribute(name, "className")))
                    .description("类加载器全名称")
                    .register(registry);

            //tongweb加载器父优先加载
            Gauge.builder("melnetix.loader.delegate", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.loader.delegate", safeString(() -> mBeanServer.getAttribute(name, "delegate")))
                    .description("tongweb加载器父优先加载")
                    .register(registry);

            // The reloadable flag is stored as the text that safeString returns for the attribute,
            // not as a numeric value.
            Gauge.builder("melnetix.loader.reloadable", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.loader.reloadable", safeString(() -> mBeanServer.getAttribute(name, "reloadable")))
                    .description("可重加载")
                    .register(registry);

            // The repository list is read into a local before the gauge is built. Like the other
            // tags, it stays as read at registration, so later changes to the loader's paths are
            // not seen.
            String loaderString = safeString(() -> mBeanServer.getAttribute(name, "loaderRepositoriesString"));
            Gauge.builder("melnetix.loader.loaderRepositories", mBeanServer, result -> NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.loader.loaderRepositories", loaderString)
                    .description("类加载路径")
                    .register(registry);

        });
    }
}
