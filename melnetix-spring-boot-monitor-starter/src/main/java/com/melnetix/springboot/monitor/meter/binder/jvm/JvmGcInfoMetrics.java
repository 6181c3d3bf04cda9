/*
 * Publishes one set of gauges for each garbage collector that the JVM management interface
 * reports. The name, validity and managed pool names are fixed when the binder runs. They are
 * carried as tag values on gauges whose value is always NON_METRICS_VALUE. Collection count and
 * accumulated time are instead read from the collector bean each time their gauges are sampled.
 */
package com.melnetix.springboot.monitor.meter.binder.jvm;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;
import com.melnetix.springboot.monitor.meter.binder.util.BinderUtils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

public class JvmGcInfoMetrics implements MeterBinder {

	/**
	 * Common tags, added to every gauge ahead of that gauge's own per-collector tag.
	 */
	private final Iterable<Tag> tags;

	public JvmGcInfoMetrics() {
		// With no common tags, each gauge carries only its own single tag.
		this(Collections.emptyList());
	}

	public JvmGcInfoMetrics(Iterable<Tag> tags) {
		this.tags = tags;
	}

	@Override
	public void bindTo(MeterRegistry registry) {

		List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory.getGarbageCollectorMXBeans();

		for (GarbageCollectorMXBean garbageCollector : garbageCollectors) {
			String garbageName = garbageCollector.getName();
			// Captured once here, so the tag keeps the validity seen at binding even if the
			// collector later becomes invalid.
			String isValid = String.valueOf(garbageCollector.isValid());
			String garbagePoolNames = BinderUtils.listToString(Arrays.asList(garbageCollector.getMemoryPoolNames()));
			// The gauge name and the tag key are the same string, and the value lambda ignores its
			// argument, so the data lives only in the tag.
			Gauge.builder("jvm.gcinfo.name", garbageCollector, (v) -> NON_METRICS_VALUE).tags(tags).tags("jvm.gcinfo.name", garbageName).description("\u5783\u573e\u6536\u96c6\u7b56\u7565")
				.register(registry);
			Gauge.builder("jvm.gcinfo.isValid", garbageCollector, (v) -> NON_METRICS_VALUE).tags(tags).tags("jvm.gcinfo.isValid", isValid).description("\u662f\u5426\u6709\u6548")
				.register(registry);
			// Count and time are read from the bean on every sample, so these two gauges follow
			// the live values; the collector's name tells each collector's pair apart.
			Gauge
				.builder("jvm.gcinfo.garbageCount", garbageCollector, GarbageCollectorMXBean::getCollectionCount)
				.tags(tags).tags("jvm.gcinfo.name", garbageName).description("\u6536\u96c6\u6b21\u6570").register(registry);
			Gauge
				.builder("jvm.gcinfo.garbageTime", garbageCollector, GarbageCollectorMXBean::getCollectionTime)
				.tags(tags).tags("jvm.gcinfo.name", garbageName).description("\u7d2f\u79ef\u8017\u65f6").register(registry);
			Gauge.builder("jvm.gcinfo.garbagePoolNames", garbageCollector, (v) -> NON_METRICS_VALUE).tags(tags).tags("jvm.gcinfo.garbagePoolNames", garbagePoolNames).description("\u7ba1\u7406\u7684\u5185\u5b58\u6c60")
				.register(registry);
		}
	}

}
