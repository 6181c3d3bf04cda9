/*
 * Reports per-pool memory figures: first each buffer pool's buffer count, used bytes and total
 * capacity, then each memory pool's used, committed and max bytes, tagged heap or nonheap. collect
 * builds a new list and fills it by calling processBufferPool and then processMemoryPool, so
 * buffer entries always come before memory-pool entries. Pool names are normalised by
 * beautifyPoolName before they go into the dotted keys, and memory-pool figures are read and
 * formatted through JvmMemory helpers.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.jvm;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * JVM 运行内存池数据收集器。
 */
@Component
public class MemoryPoolJmxCollector extends AbstractJmxCollector implements JmxDataCollector {


    /**
     * 查询jvm运行内存池的数据。
     * JVM 内存包含二大块：堆 Heap 和非堆 Non-Heap。按照JVM规范，JVM的heap 是 GC 执行垃圾回收的内存区域。
     * non-heap 包括Method area(MetaSpace)、HotSpot JVM的code Cache 等。每块又由不同的内存池组成。
     * 该方法采集的是缓冲池和内存池信息。
     * @return 内存池数据列表
     */
    @Override
    public List<JmxData> collect() {
        List<JmxData> mergeResult = new ArrayList<>();
        processBufferPool(mergeResult);
        processMemoryPool(mergeResult);
        return mergeResult;
    }

    /**
     * 处理BufferPool的数据，包含：
     * 数量、已使用的近似字节数和池的近似总容量
     * @param jmxDataList 需要新添加的jmxDataList
     */
    private void processBufferPool(List<JmxData> jmxDataList) {
        // Buffer pools are looked up by interface through getPlatformMXBeans, which yields one
        // bean per pool the JVM exposes, so the number of entries varies by runtime.
        List<BufferPoolMXBean> platformBeans =
                ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);

        for (BufferPoolMXBean bufferPoolBean : platformBeans) {
            String bufferPoolBeanName = bufferPoolBean.getName();
            bufferPoolBeanName = beautifyPoolName(bufferPoolBeanName);
            jmxDataList.add(createJmxData("jvm.buffer.count." + bufferPoolBeanName, String.valueOf(bufferPoolBean.getCount())));
            // Used bytes and total capacity are JDK estimates and may be -1 when no estimate is
            // available; the value is passed on unchanged.
            jmxDataList.add(createJmxData("jvm.buffer.memory.used." + bufferPoolBeanName, String.valueOf(bufferPoolBean.getMemoryUsed())));
            jmxDataList.add(createJmxData("jvm.buffer.total.capacity." + bufferPoolBeanName, String.valueOf(bufferPoolBean.getTotalCapacity())));
        }
    }

    /**
     * 处理MemoryPool的数据，包含：
     * 已使用、已提交和最大内存
     * @param jmxDataList 需要新添加的jmxDataList
     */
    private void processMemoryPool(List<JmxData> jmxDataList) {
        List<MemoryPoolMXBean> platformBeans =
                ManagementFactory.getPlatformMXBeans(MemoryPoolMXBean.class);
        for (MemoryPoolMXBean memoryPoolBean : platformBeans) {

            // Only MemoryType.HEAP maps to heap; any other type, which in the JDK can only be
            // NON_HEAP, falls into nonheap.
            String area = MemoryType.HEAP.equals(memoryPoolBean.getType()) ? "heap" : "nonheap";
            String memoryPoolBeanName = memoryPoolBean.getName();
            memoryPoolBeanName = beautifyPoolName(memoryPoolBeanName);

            // For a heap pool named PS Eden Space, beautifyPoolName first produces PS_Eden_Space
            // and then applies JvmMemory.lineToHump, and the keys become
            // jvm.memory.used.heap.<result> plus its committed and max variants.
            processMemoryPoolItem(jmxDataList,
                    memoryPoolBean,
                    area,
                    memoryPoolBeanName
            );
        }

    }

    /**
     * 处理MemoryPool的数据项。
     * @param jmxDataList - 要处理的JmxData列表
     * @param memoryPoolBean - 表示内存池的MemoryPoolMXBean
     * @param area - JVM内存的区域
     * @param memoryPoolBeanName - MemoryPoolMXBean的名称
     */
    private void processMemoryPoolItem(List<JmxData> jmxDataList, MemoryPoolMXBean memoryPoolBean, String area, String memoryPoolBeanName) {
        // JvmMemory.getUsageValue takes the pool bean itself rather than a MemoryUsage, unlike
        // MemoryJmxCollector's own getUsageValue, so reading the pool's usage is left to that
        // helper.
        String usedValue = JvmMemory.translateJvmCollectorNumber(JvmMemory.getUsageValue(memoryPoolBean, MemoryUsage::getUsed));
        String committedValue = JvmMemory.translateJvmCollectorNumber(JvmMemory.getUsageValue(memoryPoolBean, MemoryUsage::getCommitted));
        String maxValue = JvmMemory.translateJvmCollectorNumber(JvmMemory.getUsageValue(memoryPoolBean, MemoryUsage::getMax));
        jmxDataList.add(createJmxData("jvm.memory.used." + area + "." + memoryPoolBeanName, usedValue));
        jmxDataList.add(createJmxData("jvm.memory.committed." + area + "." + memoryPoolBeanName, committedValue));
        jmxDataList.add(createJmxData("jvm.memory.max." + area + "." + memoryPoolBeanName, maxValue));
    }

    /**
     * 将池名称中的空格替换为下划线后转为小驼峰形式。
     * @param name 池名称
     * @return 小驼峰名称
     */
    private String beautifyPoolName(String name) {
        String replaceSpace = StringUtils.replace(name, " ", "_");
        return JvmMemory.lineToHump(replaceSpace);
    }

}
