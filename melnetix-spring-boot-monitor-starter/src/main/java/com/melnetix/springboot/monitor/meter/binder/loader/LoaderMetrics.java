/*
 * Publishes class-loader information from JMX MBeans of type Loader as tag-only gauges whose value
 * is NON_METRICS_VALUE. The inherited registerMetricsEventually finds the matching MBeans. For
 * each one, the className, delegate and reloadable attributes are read once, at registration, and
 * become tag values. The loaderRepositoriesString attribute is fetched later by a task on the
 * inherited delay executor. That task registers its gauge only once the attribute is non-empty.
 */
package com.melnetix.springboot.monitor.meter.binder.loader;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics;

import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

public class LoaderMetrics extends AbstractJmxBaseMetrics {

	public LoaderMetrics(Iterable<Tag> tags) {
		super(tags);
	}

	@Override
	protected void customMetricsRegister(MeterRegistry registry) {
		registerMetricsEventually("type", "Loader", (name, allTag) -> {

			Gauge.builder("melnetix.loader.loaderClass", mBeanServer, (v) -> NON_METRICS_VALUE).tags(allTag).tag("melnetix.loader.loaderClass", safeString(() -> mBeanServer.getAttribute(name, "className"))).description("\u7c7b\u52a0\u8f7d\u5668\u5168\u540d\u79f0")
				.register(registry);
			Gauge.builder("melnetix.loader.delegate", mBeanServer, (v) -> NON_METRICS_VALUE).tags(allTag).tag("melnetix.loader.delegate", safeString(() -> mBeanServer.getAttribute(name, "delegate"))).description("melnetix\u52a0\u8f7d\u5668\u7236\u4f18\u5148\u52a0\u8f7d")
				.register(registry);
			Gauge.builder("melnetix.loader.reloadable", mBeanServer, (v) -> NON_METRICS_VALUE).tags(allTag).tag("melnetix.loader.reloadable", safeString(() -> mBeanServer.getAttribute(name, "reloadable"))).description("\u53ef\u91cd\u52a0\u8f7d")
				.register(registry);
			// Starts two seconds after the other three gauges; allTag is passed along so the later
			// gauge carries the same MBean tags.
			delayGetAttributeFromJmxService.schedule(new LoaderPropertiesRunner(name, mBeanServer, registry, allTag), 2L, TimeUnit.SECONDS);
		});
	}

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
			// Makes up to ten reads, five seconds apart. If every read is empty, no repositories
			// gauge is registered, after about fifty seconds of waiting.
			for (int i = 0; i < 10; i++) {
				String loaderString = safeString(() -> mBeanServer.getAttribute(objectName, "loaderRepositoriesString"));
				if (StringUtils.isNotEmpty(loaderString)) {
					Gauge.builder("melnetix.loader.loaderRepositories", mBeanServer, (v) -> NON_METRICS_VALUE).tags(tags).tag("melnetix.loader.loaderRepositories", loaderString)
						.description("\u7c7b\u52a0\u8f7d\u8def\u5f84")
						.register(registry);
					// Polling stops as soon as the gauge is registered.
					break;
				} else {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
						// Restoring the flag makes each later sleep throw at once, so the
						// remaining attempts run back to back.
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}
}
