/*
 * Takes a snapshot of the running JVM from the platform RuntimeMXBean: its specification and VM
 * name, version and vendor, plus start time and uptime. collect creates a list, and
 * collectRuntimeJmxData appends eight entries in a fixed order. No JMX name query is made; the
 * values are read directly from the bean when the method runs.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.runtime;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;

/**
 * @Desc: runtime监控数据收集
 **/
public class RuntimeJmxCollector extends AbstractJmxCollector implements JmxDataCollector{

    @Override
    public List<JmxData> collect() {
        List<JmxData> jmxDataList = new ArrayList<>();
        collectRuntimeJmxData(jmxDataList);
        return jmxDataList;
    }

    /**
     * This method is public, so other code can append these eight entries to its own list; the
     * bean is fetched from ManagementFactory on each call.
     */
    public void collectRuntimeJmxData(List<JmxData> jmxDataList){

        final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // spec
        jmxDataList.add(createJmxData("melnetix.runtime.specName",runtimeMXBean.getSpecName()));
        jmxDataList.add(createJmxData("melnetix.runtime.specVersion",runtimeMXBean.getSpecVersion()));
        jmxDataList.add(createJmxData("melnetix.runtime.specVendor",runtimeMXBean.getSpecVendor()));
        // vm
        jmxDataList.add(createJmxData("melnetix.runtime.vmName",runtimeMXBean.getVmName()));
        jmxDataList.add(createJmxData("melnetix.runtime.vmVersion",runtimeMXBean.getVmVersion()));
        jmxDataList.add(createJmxData("melnetix.runtime.vmVendor",runtimeMXBean.getVmVendor()));
        // time
        jmxDataList.add(createJmxData("melnetix.runtime.startTime",safeString(runtimeMXBean::getStartTime)));
        jmxDataList.add(createJmxData("melnetix.runtime.uptime",safeString(runtimeMXBean::getUptime)));
    }
}
