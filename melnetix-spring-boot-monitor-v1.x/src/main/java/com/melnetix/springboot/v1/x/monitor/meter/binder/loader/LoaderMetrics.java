/*
 * For each loader MBean that the base class's registerMetricsEventually yields for the key type
 * and value Loader, registers gauges whose constant value carries the loader's class name,
 * delegate flag and reloadable flag as tags. The callback receives the bean's ObjectName and its
 * tag set; the MBeanServer and the delayed scheduler come from the base class. The repositories
 * attribute is left to a LoaderPropertiesRunner, scheduled two seconds later, which polls until a
 * non-empty value appears and then registers its gauge.
 */
package com.melnetix.springboot.v1.x.monitor.meter.binder.loader;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.springboot.v1.x.monitor.meter.binder.AbstractJmxBaseMetrics;

import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import static com.melnetix.springboot.v1.x.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

public class LoaderMetrics extends AbstractJmxBaseMetrics {

    public LoaderMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        // Each attribute is read once here, so these tags keep the value seen at registration.
        registerMetricsEventually("type", "Loader", (name, allTag) -> {
            Gauge.builder("melnetix.loader.loaderClass", mBeanServer, (result) -> NON_METRICS_VALUE).tags(allTag)
                    .tag("melnetix.loader.loaderClass", safeString(() -> mBeanServer.getAttribute(name, "className")))
                    .description("类加载器全名称").register(registry);

            Gauge.builder("melnetix.loader.delegate", mBeanServer, (result) -> NON_METRICS_VALUE).tags(allTag)
                    .tag("melnetix.loader.delegate", safeString(() -> mBeanServer.getAttribute(name, "delegate")))
                    .description("tongweb加载器父优先加载").register(registry);

            Gauge.builder("melnetix.loader.reloadable", mBeanServer, (result) -> NON_METRICS_VALUE).tags(allTag)
                    .tag("melnetix.loader.reloadable", safeString(() -> mBeanServer.getAttribute(name, "reloadable")))
                    .description("可重加载").register(registry);

            // Runs on the scheduler's thread, so this callback does not wait for the repositories.
            delayGetAttributeFromJmxService.schedule(new LoaderPropertiesRunner(name, mBeanServer, registry, allTag), 2, TimeUnit.SECONDS);
        });
    }


    /**
     * Polls the loader repositories attribute until it is available, then registers it as a tag.
     */
    class LoaderPropertiesRunner implements Runnable {
        private ObjectName objectName;
        private MBeanServer mBeanServer;
        private MeterRegistry registry;
        private Iterable<Tag> tags;

        public LoaderPropertiesRunner(ObjectName objectName, MBeanServer mBeanServer, MeterRegistry registry, Iterable<Tag> tags) {
            this.objectName = objectName;
            this.mBeanServer = mBeanServer;
            this.registry = registry;
            this.tags = tags;
        }

        @Override
        public void run() {
            // Up to ten attempts five seconds apart: the first about 2 s after scheduling, the
            // last about 47 s; if none yields text, no repositories gauge is registered.
            for (int i = 0; i < 10; i++) {
                String loaderString = safeString(() -> mBeanServer.getAttribute(objectName, "loaderRepositoriesString"));
                if (StringUtils.isNotEmpty(loaderString)) {
                    Gauge.builder("melnetix.loader.loaderRepositories", mBeanServer, (result) -> NON_METRICS_VALUE).tags(tags)
                            .tag("melnetix.loader.loaderRepositories", loaderString)
                            .description("类加载路径").register(registry);
                    // Stops polling once the gauge exists, so it is registered at most once.
                    break;
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
