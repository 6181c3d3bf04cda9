/*
 * Reports JVM-wide memory totals: used, committed, max and init bytes for the heap and then for
 * the non-heap area, giving eight entries in a fixed order. collect takes one usage snapshot per
 * area from the platform memory bean and passes it with an area label to processMemoryInfo, which
 * extracts each figure through getUsageValue, formats it with
 * JvmMemory.translateJvmCollectorNumber and appends it under a key ending in .all.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.jvm;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

import org.springframework.stereotype.Component;

/**
 * JVM运行内存数据收集器。
 */
@Component
public class MemoryJmxCollector extends AbstractJmxCollector implements JmxDataCollector {
    /**
     * 查询jvm运行内存的数据。分别收集Heap和NonHeap（分别代表“内存-堆区”和“内存-非堆区”）的使用情况。
     * @return “内存”状态的数据列表
     */
    @Override
    public List<JmxData> collect() {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        List<JmxData> mergeResult = new ArrayList<>();
        // The area label becomes part of the key, so heap gives jvm.memory.used.heap.all; the .all
        // suffix keeps these totals apart from MemoryPoolJmxCollector's per-pool keys, which put
        // the pool name in that place.
        processMemoryInfo(mergeResult, memoryMXBean.getHeapMemoryUsage(), "heap");
        processMemoryInfo(mergeResult, memoryMXBean.getNonHeapMemoryUsage(), "nonheap");
        return mergeResult;
    }

    /**
     * 将指定内存区域的已使用、已提交、最大值和初始值加入数据列表。
     * @param jmxDataList 要添加数据的列表
     * @param memoryUsage 内存使用情况
     * @param heapType 内存区域类型（heap或nonheap）
     */
    private void processMemoryInfo(List<JmxData> jmxDataList, MemoryUsage memoryUsage, String heapType) {
        String usedAll = JvmMemory.translateJvmCollectorNumber(getUsageValue(memoryUsage, MemoryUsage::getUsed));
        String committedAll = JvmMemory.translateJvmCollectorNumber(getUsageValue(memoryUsage, MemoryUsage::getCommitted));
        // getMax returns -1 when no maximum is defined, and that -1 goes through the same
        // formatting as any other value.
        String maxAll = JvmMemory.translateJvmCollectorNumber(getUsageValue(memoryUsage, MemoryUsage::getMax));
        String initAll = JvmMemory.translateJvmCollectorNumber(getUsageValue(memoryUsage, MemoryUsage::getInit));
        jmxDataList.add(createJmxData("jvm.memory.used." + heapType + ".all",usedAll));
        jmxDataList.add(createJmxData("jvm.memory.committed." + heapType + ".all",committedAll));
        jmxDataList.add(createJmxData("jvm.memory.max." + heapType + ".all",maxAll));
        jmxDataList.add(createJmxData("jvm.memory.init." + heapType + ".all",initAll));
    }

    /**
     * 返回Long类型的值，表示指定的MemoryUsage对象中的字节数。
     * @param usage 指定的MemoryUsage
     * @param valueExtractor - 用于从MemoryUsage对象中提取所需值的函数。例如：MemoryUsage :: getUsed。
     * @return Long类型的值，表示指定的MemoryUsage对象中的字节数。
     */
     static long getUsageValue(MemoryUsage usage, ToLongFunction<MemoryUsage> valueExtractor) {
        // Static and package-private, so any MemoryUsage getter passed as a method reference can
        // be applied the same way.
        return valueExtractor.applyAsLong(usage);
    }

}
