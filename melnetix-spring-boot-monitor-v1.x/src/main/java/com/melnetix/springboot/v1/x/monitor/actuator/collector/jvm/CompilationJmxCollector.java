/*
 * Reports the JVM's just-in-time compiler state as three string-valued entries: accumulated
 * compilation time, whether compilation time monitoring is supported, and the compiler's name.
 * collect creates a new list and hands it to a private helper that appends to it; when the JVM
 * exposes no compiler bean the helper adds nothing and collect returns an empty list.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.jvm;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * JVM即时编译器数据收集器。
 */
public class CompilationJmxCollector extends AbstractJmxCollector implements JmxDataCollector {
    /**
     * 查找JVM即时编译器（Just In Time）详细信息。
     * @return JVM即时编译数据
     */
    @Override
    public List<JmxData> collect() {
        List<JmxData> jmxDataList = new ArrayList<>();
        collectCompilationJmxData(jmxDataList);
        return jmxDataList;
    }

    /**
     * 获取CompilationMXBean实例的JVM即时编译相关数据。
     * 包含编译总时长、是否支持编译时间监控、虚拟机内部即时编译的名称。
     * @param jmxDataList JVM即时编译数据
     */
    private void collectCompilationJmxData(List<JmxData> jmxDataList) {
        CompilationMXBean compilationMXBean = ManagementFactory.getCompilationMXBean();
        // Null when the JVM has no compilation system: nothing to collect.
        if (compilationMXBean == null) {
            return;
        }
        // Entries are appended in a fixed order (time, support flag, name), and the time is the
        // JDK's accumulated compilation time in milliseconds.
        jmxDataList.add(createJmxData("compilation.totalCompilationTime",String.valueOf(compilationMXBean.getTotalCompilationTime())));
        jmxDataList.add(createJmxData("compilation.compilationTimeMonitoringSupported",String.valueOf(compilationMXBean.isCompilationTimeMonitoringSupported())));
        jmxDataList.add(createJmxData("compilation.name",String.valueOf(compilationMXBean.getName())));
    }
}
