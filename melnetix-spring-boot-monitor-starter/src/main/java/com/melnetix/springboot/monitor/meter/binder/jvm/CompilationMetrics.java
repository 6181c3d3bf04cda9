/*
 * Publishes the JIT compiler's accumulated compilation time as a live gauge, plus two gauges whose
 * constant value carries compiler facts as tags. All three share one CompilationMXBean fetched in
 * bindTo; a JVM without one gets no gauges.
 */
package com.melnetix.springboot.monitor.meter.binder.jvm;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.util.Collections;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

public class CompilationMetrics implements MeterBinder {
    private final Iterable<Tag> tags;

    public CompilationMetrics() {
        this(Collections.emptyList());
    }

    public CompilationMetrics(Iterable<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        // The platform returns null when the JVM has no compilation system; then there is nothing
        // to register.
        CompilationMXBean compilationMXBean = ManagementFactory.getCompilationMXBean();
        if (compilationMXBean == null) {
            return;
        }

        // Read at each sample, in milliseconds; the supported flag registered next tells whether
        // this figure can be monitored.
        Gauge.builder("compilation.totalCompilationTime", compilationMXBean, CompilationMXBean::getTotalCompilationTime)
                .tags(tags)
                .description("编译耗时近似值")
                .baseUnit("ms").register(registry);

        // The flag becomes the tag text "true" or "false" at bind time and does not change
        // afterwards.
        Gauge.builder("compilation.compilationTimeMonitoringSupported", compilationMXBean, (result) -> NON_METRICS_VALUE).tags(tags)
                .tag("compilation.compilationTimeMonitoringSupported", String.valueOf(compilationMXBean.isCompilationTimeMonitoringSupported()))
                .description("是否支持监视编译耗时").register(registry);

        // The two-argument tags form adds the same single key-value pair as tag does; the compiler
        // name is fixed at bind time.
        Gauge.builder("compilation.name", compilationMXBean, (result) -> NON_METRICS_VALUE).tags(tags)
                .tags("compilation.name", compilationMXBean.getName())
                .description("JIT(Just-in-time)编译器名称").register(registry);
    }

}
