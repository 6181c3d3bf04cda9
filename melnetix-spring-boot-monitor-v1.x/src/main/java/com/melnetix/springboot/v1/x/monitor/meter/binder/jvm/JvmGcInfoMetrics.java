/*
 * Publishes each platform garbage collector as five gauges: two live ones for its collection count
 * and accumulated time, and three whose constant value carries its name, validity and managed pool
 * names as tags. Those three strings are read once at bind time, so the tags keep them even if the
 * collector later changes; the live pair reads the held GarbageCollectorMXBean at each sample.
 */
package com.melnetix.springboot.v1.x.monitor.meter.binder.jvm;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;
import com.melnetix.springboot.v1.x.monitor.meter.binder.util.BinderUtils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.melnetix.springboot.v1.x.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

public class JvmGcInfoMetrics implements MeterBinder {
    private final Iterable<Tag> tags;

    public JvmGcInfoMetrics() {
        this(Collections.emptyList());
    }

    public JvmGcInfoMetrics(Iterable<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        // One pass per collector, so a JVM reporting two collectors gets ten gauges.
        List<GarbageCollectorMXBean> gcList = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcMx : gcList) {
            String garbageName = gcMx.getName();
            String isValid = String.valueOf(gcMx.isValid());
            // The pool name array becomes a single tag value through BinderUtils.listToString.
            String garbagePoolNames = BinderUtils.listToString(Arrays.asList(gcMx.getMemoryPoolNames()));

            // Collectors differ in name, so this tag keeps their name gauges apart.
            Gauge.builder("jvm.gcinfo.name", gcMx, (result) -> NON_METRICS_VALUE).tags(tags)
                    .tags("jvm.gcinfo.name", garbageName)
                    .description("垃圾收集策略").register(registry);

            // Validity is tagged as the text "true" or "false".
            Gauge.builder("jvm.gcinfo.isValid", gcMx, (result) -> NON_METRICS_VALUE).tags(tags)
                    .tags("jvm.gcinfo.isValid", isValid)
                    .description("是否有效").register(registry);

            // Count and time are read live at each sample; time is accumulated milliseconds, and
            // either can be -1 when the collector leaves it undefined. The collector's name tells
            // each collector's pair apart.
            Gauge.builder("jvm.gcinfo.garbageCount", gcMx, GarbageCollectorMXBean::getCollectionCount).tags(tags)
                    .tags("jvm.gcinfo.name", garbageName)
                    .description("收集次数").register(registry);

            Gauge.builder("jvm.gcinfo.garbageTime", gcMx, GarbageCollectorMXBean::getCollectionTime).tags(tags)
                    .tags("jvm.gcinfo.name", garbageName)
                    .description("累积耗时").register(registry);

            // The pool list is tagged on its own, without the collector's name.
            Gauge.builder("jvm.gcinfo.garbagePoolNames", gcMx, (result) -> NON_METRICS_VALUE).tags(tags)
                    .tags("jvm.gcinfo.garbagePoolNames", garbagePoolNames)
                    .description("管理的内存池").register(registry);
        }
    }

}
