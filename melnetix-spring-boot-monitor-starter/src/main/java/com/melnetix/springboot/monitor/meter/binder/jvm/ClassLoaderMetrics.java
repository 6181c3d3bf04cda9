/*
 * Publishes the JVM's class-loading counts as gauges, reading the platform ClassLoadingMXBean.
 * Each bindTo call registers four gauges carrying the constructor's tags: three live counts and
 * one whose constant value carries the verbose flag as a tag.
 */
package com.melnetix.springboot.monitor.meter.binder.jvm;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.Collections;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

public class ClassLoaderMetrics implements MeterBinder {
    private final Iterable<Tag> tags;

    public ClassLoaderMetrics() {
        this(Collections.emptyList());
    }

    public ClassLoaderMetrics(Iterable<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        // The bean is each gauge's state object, so counts are read at every sample; the verbose
        // flag, by contrast, is read once here and stays fixed in its tag.
        ClassLoadingMXBean classLoadingBean = ManagementFactory.getClassLoadingMXBean();

        Gauge.builder("jvm.classes.loaded", classLoadingBean, ClassLoadingMXBean::getLoadedClassCount)
                .tags(tags).description("当前已加载的类数量").baseUnit("classes").register(registry);

        Gauge.builder("jvm.classes.unloadedClassCount", classLoadingBean, ClassLoadingMXBean::getUnloadedClassCount)
                .tags(tags).description("所有卸载过的类数量").baseUnit("classes").register(registry);

        // Total counts every class loaded since start, so it equals loaded plus unloaded: 5000
        // total with 200 unloaded leaves 4800 loaded.
        Gauge.builder("jvm.classes.totalLoadedClassCount", classLoadingBean, ClassLoadingMXBean::getTotalLoadedClassCount)
                .tags(tags).description("所有加载过的类数量").baseUnit("classes").register(registry);

        // value is a placeholder; the verbose flag is carried in the tag
        Gauge.builder("jvm.classes.verbose", classLoadingBean, (result) -> NON_METRICS_VALUE).tags(tags)
                .tag("jvm.classes.verbose", String.valueOf(classLoadingBean.isVerbose()))
                .description("是否有类加载日志信息").baseUnit("classes").register(registry);
    }

}
