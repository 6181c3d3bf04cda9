/*
 * Registers gauges on a meter registry that describe the running JVM, all read from one
 * RuntimeMXBean. Most gauges carry a text property, such as the spec and implementation name,
 * version and vendor, the library path, class paths, input arguments or system properties, as a
 * tag value, while the gauge itself reports the constant NON_METRICS_VALUE. Only the start time
 * and uptime gauges report real numbers. Construction only stores the common tags, and all MXBean
 * access happens when bindTo is called, so a new instance has nothing registered until then. The
 * boot class path gauge is skipped on JVMs that report no boot class path support.
 */
package com.melnetix.springboot.monitor.meter.binder.runtime;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;
import com.melnetix.springboot.monitor.meter.binder.util.BinderUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collections;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

/**
 * java 运行时信息
 */
public class RuntimeMetrics implements MeterBinder {
    /**
     * Common tags added to every gauge this binder registers. The no-argument constructor makes
     * this an empty list.
     */
    private final Iterable<Tag> tags;

    public RuntimeMetrics() {
        // Delegates so that the tags field is assigned in a single constructor, giving a binder
        // whose gauges carry only their own per-gauge tag.
        this(Collections.emptyList());
    }

    public RuntimeMetrics(Iterable<Tag> tags) {
        // The iterable is kept by reference, not copied, and is handed to the tags call of every
        // gauge builder in bindTo.
        this.tags = tags;
    }
    /**
     * Text properties go into a tag on a gauge whose value is always the constant -9999. Those tag
     * values are read once here, so later runtime changes are not shown. Only startTime and uptime
     * are read from the MXBean each time the gauge is polled.
     */
    @Override
    public void bindTo(MeterRegistry registry) {
        // The same MXBean instance backs every gauge, including the live startTime and uptime
        // readings.
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        //specName指虚拟机规范名称。
        Gauge.builder("melnetix.runtime.specName", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.specName", runtimeMXBean.getSpecName())
                .description("jvm规范名称")
                .register(registry);
        //specVersion指虚拟机规范版本。
        Gauge.builder("melnetix.runtime.specVersion", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.specVersion", runtimeMXBean.getSpecVersion())
                .description("jvm规范版本")
                .register(registry);
        //specVendor指虚拟机规范供应商。
        Gauge.builder("melnetix.runtime.specVendor", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.specVendor", runtimeMXBean.getSpecVendor())
                .description("jvm规范供应商")
                .register(registry);
        //vmName指Java虚拟机实现名称。
        Gauge.builder("melnetix.runtime.vmName", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.vmName", runtimeMXBean.getVmName())
                .description("jvm实现名称")
                .register(registry);
        //vmVersion指虚拟机实现版本。
        Gauge.builder("melnetix.runtime.vmVersion", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.vmVersion", runtimeMXBean.getVmVersion())
                .description("jvm实现版本")
                .register(registry);
        //vmVendor指虚拟机实现供应商。
        Gauge.builder("melnetix.runtime.vmVendor", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.vmVendor", runtimeMXBean.getVmVendor())
                .description("jvm实现供应商")
                .register(registry);
        //startTime指虚拟机的启动时间，以UTC1970年1月1日午夜以来的毫秒为单位。
        Gauge.builder("melnetix.runtime.startTime", runtimeMXBean, RuntimeMXBean::getStartTime).tags(tags)
                .description("jvm启动时间,时间戳").register(registry);
        //uptime指Java虚拟机的正常运行时间（以毫秒为单位）。
        Gauge.builder("melnetix.runtime.uptime", runtimeMXBean, RuntimeMXBean::getUptime).tags(tags)
                .description("jvm运行时长").register(registry);
        //libraryPath指java.library.path系统属性的值，表示Java库路径。
        Gauge.builder("melnetix.runtime.libraryPath", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.libraryPath", runtimeMXBean.getLibraryPath())
                .description("库文件路径")
                .register(registry);
        //仅在支持引导类路径时注册引导类路径指标
        if (runtimeMXBean.isBootClassPathSupported()) {
            //bootClassPath指Java引导类路径
            Gauge.builder("melnetix.runtime.bootClassPath", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                    .tag("melnetix.runtime.bootClassPath", runtimeMXBean.getBootClassPath())
                    .description("引导类路径")
                    .register(registry);
        }
        //classPath指Java类路径
        Gauge.builder("melnetix.runtime.classPath", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.classPath", runtimeMXBean.getClassPath())
                .description("系统类路径")
                .register(registry);
        //bootClassPathSupported指Java虚拟机实现是否支持从引导类路径搜索类文件的机制。
        Gauge.builder("melnetix.runtime.bootClassPathSupported", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.bootClassPathSupported", String.valueOf(runtimeMXBean.isBootClassPathSupported()))
                .description("是否支持从引导类路径搜索类文件")
                .register(registry);

        //inputArguments 传递给虚拟机的参数，但不包括main方法的参数。
        Gauge.builder("melnetix.runtime.inputArguments", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.inputArguments", BinderUtils.listToString(runtimeMXBean.getInputArguments()))
                .description("jvm启动入参")
                .register(registry);
        //systemProperties 系统属性
        Gauge.builder("melnetix.runtime.systemProperties", runtimeMXBean, o -> NON_METRICS_VALUE).tags(tags)
                .tag("melnetix.runtime.systemProperties", BinderUtils.mapToString(runtimeMXBean.getSystemProperties()))
                .description("系统属性列表")
                .register(registry);
    }
}
