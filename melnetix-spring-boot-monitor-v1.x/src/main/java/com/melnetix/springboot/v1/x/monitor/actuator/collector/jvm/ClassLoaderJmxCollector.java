/*
 * Reads the platform class-loading bean and reports four values, each turned into a string and
 * wrapped by the inherited createJmxData under a fixed key: classes loaded now, classes unloaded
 * since start, classes loaded since start, and whether verbose class-loading output is on. collect
 * builds a fresh list on each call and fills it through one private helper, so nothing is kept
 * between calls.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.jvm;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 查找JVM类加载相关的JMX数据。
 */
@Component
public class ClassLoaderJmxCollector extends AbstractJmxCollector implements JmxDataCollector {
    /**
     * 查找JVM类加载相关的JMX数据。类加载相关JMX数据包含：
     * 当前加载类数量，卸载类总数量，累计加载的类总量和是否显示细节
     * @return 类加载相关的JMX数据
     */
    @Override
    public List<JmxData> collect() {
        List<JmxData> jmxDataList = new ArrayList<>();
        collectClassLoaderJmxData(jmxDataList);
        return jmxDataList;
    }

    /**
     * 查找JVM类加载相关的JMX数据。类加载相关JMX数据有：
     * 包含：当前加载类数量，卸载类总数量，累计加载的类总量和是否显示细节
     * @param jmxDataList 类加载相关的JMX数据
     */
    private void collectClassLoaderJmxData(List<JmxData> jmxDataList) {
        // The four getters are read one after another rather than as one snapshot, so while
        // classes are being loaded the three counts may come from slightly different moments.
        ClassLoadingMXBean classLoadingBean = ManagementFactory.getClassLoadingMXBean();
        jmxDataList.add(createJmxData("jvm.classes.loaded",String.valueOf(classLoadingBean.getLoadedClassCount())));
        jmxDataList.add(createJmxData("jvm.classes.unloadedClassCount",String.valueOf(classLoadingBean.getUnloadedClassCount())));
        jmxDataList.add(createJmxData("jvm.classes.totalLoadedClassCount",String.valueOf(classLoadingBean.getTotalLoadedClassCount())));
        jmxDataList.add(createJmxData("jvm.classes.verbose",String.valueOf(classLoadingBean.isVerbose())));
    }

}
