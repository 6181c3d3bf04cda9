/*
 * Publishes heap and non-heap memory usage as eight byte gauges: used, committed, max and init for
 * each area. bindTo builds one tag set per area and hands it to processMemoryInfo, which registers
 * the four gauges; each gauge holds the MemoryMXBean and, when sampled, calls getUsageValue to
 * take a fresh snapshot of its area and apply one getter.
 */
package com.melnetix.springboot.monitor.meter.binder.jvm;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.Tags;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Collections;
import java.util.function.ToLongFunction;

public class MemoryMetrics implements MeterBinder {
    private final Iterable<Tag> tags;

    public MemoryMetrics() {
        this(Collections.emptyList());
    }

    public MemoryMetrics(Iterable<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

        // The id and area tags keep the heap and non-heap meters of the same name apart.
        Iterable<Tag> heapTags = Tags.concat(tags, "id", "all", "area", "heap");
        processMemoryInfo(memoryMXBean, heapTags, registry, "heap");

        Iterable<Tag> nonHeapTags = Tags.concat(tags, "id", "all", "area", "nonheap");
        processMemoryInfo(memoryMXBean, nonHeapTags, registry, "nonheap");
    }

    private void processMemoryInfo(MemoryMXBean memoryMXBean, Iterable<Tag> tagsWithIdAndArea, MeterRegistry registry, String area) {
        // Each gauge takes its own snapshot, so used and committed may come from different
        // moments.
        Gauge.builder("jvm.memory.used", memoryMXBean, mem -> getUsageValue(mem, MemoryUsage::getUsed, area))
                .tags(tagsWithIdAndArea).description("已用内存").baseUnit("bytes")
                .register(registry);

        Gauge.builder("jvm.memory.committed", memoryMXBean, mem -> getUsageValue(mem, MemoryUsage::getCommitted, area))
                .tags(tagsWithIdAndArea).description("提交给Java虚拟机使用的内存量(以字节为单位)").baseUnit("bytes")
                .register(registry);

        // Max, like init, is -1 when the platform leaves it undefined.
        Gauge.builder("jvm.memory.max", memoryMXBean, mem -> getUsageValue(mem, MemoryUsage::getMax, area))
                .tags(tagsWithIdAndArea).description("可用于内存管理的最大内存字节数").baseUnit("bytes")
                .register(registry);

        Gauge.builder("jvm.memory.init", memoryMXBean, mem -> getUsageValue(mem, MemoryUsage::getInit, area))
                .tags(tagsWithIdAndArea).description("初始化时的内存字节数").baseUnit("bytes")
                .register(registry);
    }

    /**
     * Picks the snapshot by area; bindTo passes only "heap" or "nonheap", so the -1 branch is not
     * reached from this class. A used value of 52428800 bytes comes back as the double 5.24288E7.
     */
    static double getUsageValue(MemoryMXBean usage, ToLongFunction<MemoryUsage> getter, String area) {
        if (area.equals("heap")) {
            return getter.applyAsLong(usage.getHeapMemoryUsage());
        } else if (area.equals("nonheap")) {
            return getter.applyAsLong(usage.getNonHeapMemoryUsage());
        } else {
            return -1L;
        }
    }
}
