/*
 * Describes every garbage collector in five entries: its name, whether it is still valid, its
 * collection count and time, and the names of the memory pools it manages, joined by
 * CollectorUtils.listToString. collect creates a new list and lets one private helper fill it.
 * Unlike JvmGCCollector, the keys carry no collector name, so the same five keys repeat once per
 * collector and only the list order ties each group of five together.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.jvm;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.util.CollectorUtils;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查找JVM垃圾回收详细信息。垃圾回收相信息包含：
 * 回收器名称、是否有效、回收次数、回收时间、回收池名称。
 */
public class JvmGcInfoJmxCollector extends AbstractJmxCollector implements JmxDataCollector {
    /**
     * 查找JVM垃圾回收详细信息。垃圾回收相信息包含：
     * 回收器名称、是否有效、回收次数、回收时间、回收池名称等。
     * @return 垃圾回收详细信息。
     */
    @Override
    public List<JmxData> collect(){
        List<JmxData> jmxDataList = new ArrayList<>();
        collectJvmGcInfoJmxData(jmxDataList);
        return jmxDataList;
    }

    /**
     * 查找JVM垃圾回收详细信息。垃圾回收相信息包含：
     * 回收器名称、是否有效、回收次数、回收时间、回收池名称。
     * @param jmxDataList 垃圾回收详细信息
     */
    private void collectJvmGcInfoJmxData(List<JmxData> jmxDataList) {
        for (GarbageCollectorMXBean garbageCollectorMXBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            String garbageName = garbageCollectorMXBean.getName();
            String isValid = String.valueOf(garbageCollectorMXBean.isValid());
            // getMemoryPoolNames returns an array, which Arrays.asList wraps as a fixed-size list
            // view for the join.
            String garbagePoolNames = CollectorUtils.listToString(Arrays.asList(garbageCollectorMXBean.getMemoryPoolNames()));
            jmxDataList.add(createJmxData("jvm.gcinfo.name",garbageName));
            jmxDataList.add(createJmxData("jvm.gcinfo.isValid",isValid));
            // Count and time are -1 when the collector does not define them; they are passed on
            // unchanged.
            jmxDataList.add(createJmxData("jvm.gcinfo.garbageCount",String.valueOf(garbageCollectorMXBean.getCollectionCount())));
            jmxDataList.add(createJmxData("jvm.gcinfo.garbageTime",String.valueOf(garbageCollectorMXBean.getCollectionTime())));
            jmxDataList.add(createJmxData("jvm.gcinfo.garbagePoolNames",garbagePoolNames));
        }
    }
}
