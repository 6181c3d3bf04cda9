/*
 * Collects attribute values of web module MBeans into a flat list of named JmxData entries for the
 * monitor endpoint. collect builds a new list on each call and passes it to
 * collectWebModuleJmxData. That method hands collectJmxDataEventually the key pair
 * j2eeType/WebModule and a callback, which reads attributes of the MBean name it is handed and
 * appends one entry per attribute in code order. Every module adds entries under the same fixed
 * names, so the list can hold repeats when several web modules are found.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.webmodule;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.util.ArrayList;
import java.util.List;

/**
 * web应用jmx数据收集（包括ROOT应用）
 */
public class WebModuleJmxCollector extends AbstractJmxCollector implements JmxDataCollector {

    @Override
    public List<JmxData> collect() {
        // A fresh list per call, so repeated endpoint requests never share or accumulate entries.
        List<JmxData> jmxDataList = new ArrayList<>();

        // 收集应用信息
        collectWebModuleJmxData(jmxDataList);

        return jmxDataList;
    }

    private void collectWebModuleJmxData(List<JmxData> jmxDataList) {
        // Entries are added in two ways. baseName, workDir and startTime are read here through
        // mBeanServer and added only when they pass a check. The other attributes hand
        // createJmxData a function of the server s and are always added.
        collectJmxDataEventually("j2eeType", "WebModule",
                name -> {
                    // melnetix.webmodule.baseName
                    String baseName = safeString(() -> mBeanServer.getAttribute(name, "baseName"));
                    // A baseName that is empty, or the text null in any letter case such as NULL,
                    // gives no entry at all rather than a blank or null value.
                    if (StringUtils.isNotEmpty(baseName) && !baseName.equalsIgnoreCase("null")) {
                        jmxDataList.add(createJmxData("melnetix.webmodule.baseName", baseName));
                    }
                    // melnetix.webmodule.path
                    jmxDataList.add(createJmxData("melnetix.webmodule.path", s -> safeString(() -> s.getAttribute(name, "path"))));
                    // melnetix.webmodule.encodedPath
                    jmxDataList.add(createJmxData("melnetix.webmodule.encodedPath", s -> safeString(() -> s.getAttribute(name, "encodedPath"))));
                    // melnetix.webmodule.workDir
                    String workDir = safeString(() -> mBeanServer.getAttribute(name, "workDir"));
                    // Same check as for baseName: an empty workDir or one reading null in any case
                    // leaves the key out.
                    if (StringUtils.isNotEmpty(workDir) && !workDir.equalsIgnoreCase("null")) {
                        jmxDataList.add(createJmxData("melnetix.webmodule.workDir", workDir));
                    }
                    // melnetix.webmodule.delegate
                    jmxDataList.add(createJmxData("melnetix.webmodule.delegate", s -> safeString(() -> s.getAttribute(name, "delegate"))));
                    // melnetix.webmodule.requestCount
                    jmxDataList.add(createJmxData("melnetix.webmodule.requestCount", s -> safeString(() -> s.getAttribute(name, "requestCount"))));
                    // melnetix.webmodule.errorCount
                    jmxDataList.add(createJmxData("melnetix.webmodule.errorCount", s -> safeString(() -> s.getAttribute(name, "errorCount"))));
                    // melnetix.webmodule.processingTime
                    jmxDataList.add(createJmxData("melnetix.webmodule.processingTime", s -> safeString(() -> s.getAttribute(name, "processingTime"))));
                    // melnetix.webmodule.maxTime
                    jmxDataList.add(createJmxData("melnetix.webmodule.maxTime", s -> safeString(() -> s.getAttribute(name, "maxTime"))));
                    // melnetix.webmodule.minTime
                    jmxDataList.add(createJmxData("melnetix.webmodule.minTime", s -> safeString(() -> s.getAttribute(name, "minTime"))));
                    // melnetix.webmodule.sessionTimeout
                    jmxDataList.add(createJmxData("melnetix.webmodule.sessionTimeout", s -> safeString(() -> s.getAttribute(name, "sessionTimeout"))));
                    // melnetix.webmodule.startupTime
                    jmxDataList.add(createJmxData("melnetix.webmodule.startupTime", s -> safeString(() -> s.getAttribute(name, "startupTime"))));
                    // melnetix.webmodule.cookies
                    jmxDataList.add(createJmxData("melnetix.webmodule.cookies", s -> safeString(() -> s.getAttribute(name, "cookies"))));
                    // melnetix.webmodule.ignoreAnnotations
                    jmxDataList.add(createJmxData("melnetix.webmodule.ignoreAnnotations", s -> safeString(() -> s.getAttribute(name, "ignoreAnnotations"))));
                    // melnetix.webmodule.startTime
                    long startTime = safeLong(() -> mBeanServer.getAttribute(name, "startTime"));
                    // Only a positive startTime is turned into a date string; 0 or any negative
                    // value adds no startTime entry.
                    if (startTime > 0) {
                        jmxDataList.add(createJmxData("melnetix.webmodule.startTime", timeStamp2DateString(startTime)));
                    }
                });
    }
}
