/*
 * Registers operating-system and CPU gauges on a MeterRegistry, and all of them share the tags
 * given at construction. The constructor looks up the platform MXBean once. It then uses
 * reflection to find the vendor interface that exposes CPU-load getters. bindTo registers
 * descriptive gauges whose information sits in a tag, a processor-count gauge, and CPU-usage
 * gauges only for the getters that were found. Each read of a CPU gauge goes through
 * invokeSystemPercentage, which calls the cached Method on the shared MXBean and turns the
 * fraction into a percentage with one decimal.
 */
package com.melnetix.springboot.monitor.meter.binder.system;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

/**
 * 操作系统、CPU 相关指标
 * osName osVersion 采用 jdk提供的 来度量
 */
public class OperatingSystemMetrics implements MeterBinder {
    /**
     * The interfaces are tried in list order, and the first one that loads decides which class the
     * CPU getters are looked up on.
     */
    private static final List<String> OPERATING_SYSTEM_BEAN_CLASS_NAMES = Arrays.asList(
            "com.ibm.lang.management.OperatingSystemMXBean",
            "com.sun.management.OperatingSystemMXBean"
    );

    private final Iterable<Tag> tags;
    private final OperatingSystemMXBean operatingSystemBean;
    private final Class<?> operatingSystemBeanClass;
    private final Method systemCpuUsage;
    private final Method processCpuUsage;

    public OperatingSystemMetrics() {
        this(Collections.emptyList());
    }

    public OperatingSystemMetrics(Iterable<Tag> tags) {
        this.tags = tags;
        this.operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();
        this.operatingSystemBeanClass = getFirstClassFound(OPERATING_SYSTEM_BEAN_CLASS_NAMES);
        // detectMethod reads the bean and the class assigned just above, so these lines must stay
        // after them. If no class was found, both methods are null.
        this.systemCpuUsage = detectMethod("getSystemCpuLoad");
        this.processCpuUsage = detectMethod("getProcessCpuLoad");
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        Runtime runtime = Runtime.getRuntime();
        //注册系统架构、名称、版本、cpu数量、占用率指标
        Gauge.builder("system.arch", operatingSystemBean, o -> NON_METRICS_VALUE)
                .tags(tags).tags("system.arch", operatingSystemBean.getArch())
                .description("系统架构").register(registry);
        Gauge.builder("system.name", operatingSystemBean, o -> NON_METRICS_VALUE)
                .tags(tags).tags("system.name", getOSName())
                .description("系统名称").register(registry);
        Gauge.builder("system.version", operatingSystemBean, o -> NON_METRICS_VALUE)
                .tags(tags).tags("system.version", operatingSystemBean.getVersion())
                .description("系统版本").register(registry);
        // The descriptive gauges above hold their data in a tag and return the fixed
        // NON_METRICS_VALUE, but this one reports availableProcessors on each read.
        Gauge.builder("system.cpu.count", runtime, Runtime::availableProcessors)
                .tags(tags).description("系统处理器数量").register(registry);
        // This gauge is registered only when the getter was found, so without a supported vendor
        // interface the CPU gauges are absent rather than reporting zero.
        if (systemCpuUsage != null) {
            Gauge.builder("system.cpu.usage", operatingSystemBean, x -> invokeSystemPercentage(systemCpuUsage))
                    .tags(tags).description("整个系统最近的CPU使用率").baseUnit("percent").register(registry);
        }
        if (processCpuUsage != null) {
            Gauge.builder("process.cpu.usage", operatingSystemBean, x -> invokeSystemPercentage(processCpuUsage))
                    .tags(tags).description("java 虚拟机的CPU使用率").baseUnit("percent").register(registry);
        }
    }

    private String getOSName() {
        // On Linux the name comes from the os-release file through LinuxOperatingSystem. If that
        // read fails, or on any other OS, the MXBean's name is used.
        switch (OSUtil.getOS()) {
            case LINUX:
                try {
                    return new LinuxOperatingSystem().getOSName();
                } catch (IOException e) {
                    return operatingSystemBean.getName();
                }
            default:
                return operatingSystemBean.getName();
        }
    }

    /**
     * 获取CPU使用率,通过一些计算处理,转保留一位小数的百分比数据
     * @param method getSystemCpuLoad 或 getProcessCpuLoad
     * @return 保留一位小数的百分比,无法获取时为0
     */
    private double invokeSystemPercentage(Method method) {

        double percent = invoke(method);
        if (Double.isNaN(percent)) {
            percent = 0;
            // returns a negative value if the CPU load may not be obtained for some reason
        }else if(percent < 0){
            percent = 0;
        }
        // NaN and negative loads have already become 0, so for example 0.4567 becomes 45.67 and
        // rounds half-up to 45.7.
        BigDecimal percentBigDecimal  =  new BigDecimal(percent*100);
        percentBigDecimal = percentBigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
        return percentBigDecimal.doubleValue();
    }

    private double invoke(Method method) {
        try {
            // A null method or any caught reflective failure gives NaN, which
            // invokeSystemPercentage turns into 0.
            return (method != null) ? (double) method.invoke(operatingSystemBean) : Double.NaN;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            return Double.NaN;
        }
    }

    private Method detectMethod(String name) {
        Objects.requireNonNull(name);

        if (operatingSystemBeanClass == null) {
            return null;
        }

        try {
            // ensure the Bean we have is actually an instance of the interface
            operatingSystemBeanClass.cast(operatingSystemBean);
            // getDeclaredMethod finds only methods declared directly on the vendor interface. A
            // missing getter, a bean of another type or a security refusal all give null.
            return operatingSystemBeanClass.getDeclaredMethod(name);
        } catch (ClassCastException | NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    /**
     * Returns the first class that loads, or null when none do; a ClassNotFoundException just
     * moves on to the next name.
     */
    private Class<?> getFirstClassFound(List<String> classNames) {
        for (String className : classNames) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Ignore
            }
        }
        return null;
    }
}
