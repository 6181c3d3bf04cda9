/*
 * Reports two entries for each garbage collector the JVM exposes: its collection count and its
 * accumulated collection time. collect makes a new list on each call, and the private helper loops
 * over the platform collector beans, rewriting each name with beautifyGcName so it fits a dotted
 * key such as gc.<name>.count or gc.<name>.time.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.jvm;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * JVM垃圾回收数据收集器。
 */
@Component
public class JvmGCCollector extends AbstractJmxCollector implements JmxDataCollector {

    /**
     * 收集JVM垃圾回收的数据。
     * @return 垃圾回收数据实体列表
     */
    @Override
    public List<JmxData> collect() {
        List<JmxData> jmxDataList = new ArrayList<>();
        collectJvmGCJmxData(jmxDataList);
        return jmxDataList;
    }

    /**
     * 查找JVM垃圾回收相关的JMX数据。所查数据包括：
     * 清理次数、清理时间
     * @param jmxDataList 垃圾回收相关JMX数据
     */
    private void collectJvmGCJmxData(List<JmxData> jmxDataList) {
        List<GarbageCollectorMXBean> garbageCollectorMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean garbageCollectorMXBean : garbageCollectorMxBeans) {
            String name = beautifyGcName(garbageCollectorMXBean.getName());
            // The JDK returns -1 for a count or time the collector does not define, and that -1 is
            // passed on unchanged as the string value.
            jmxDataList.add(createJmxData("gc." + name + ".count", String.valueOf(garbageCollectorMXBean.getCollectionCount())));
            jmxDataList.add(createJmxData("gc." + name + ".time",String.valueOf(garbageCollectorMXBean.getCollectionTime())));
        }
    }

    /**
     * 将垃圾回收器名称中的空格替换为下划线后转为小驼峰形式。
     * @param name 垃圾回收器名称
     * @return 小驼峰名称
     */
    private String beautifyGcName(String name) {
        // Spaces become underscores first, then the result goes to JvmMemory.lineToHump;
        // MemoryPoolJmxCollector.beautifyPoolName applies the same two steps to pool names.
        String replaceSpace = StringUtils.replace(name, " ", "_");
        return JvmMemory.lineToHump(replaceSpace);
    }
}
