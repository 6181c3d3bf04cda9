/*
 * Serves the actuator endpoint with id monitor. Its invoke gathers the JmxData lists of every
 * injected JmxDataCollector and turns them into one name-to-value map. Collectors run in the order
 * of the injected list on each call, and their lists are merged before translation, so nothing is
 * cached between requests.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.endpoint;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.AbstractEndpoint;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MelneTixMonitorEndpoint extends AbstractEndpoint<Map<String, Object>>
        implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    /**
     * Spring injects every bean of type JmxDataCollector here; EndpointConfigure's component scan
     * is what registers them.
     */
    @Autowired
    private List<JmxDataCollector> jmxDataCollectors;

    public MelneTixMonitorEndpoint() {
        super("monitor");
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public Map<String, Object> invoke() {
        return collectJmxData();
    }

    private Map<String, Object> collectJmxData() {
        List<JmxData> jmxDataMergeList = new ArrayList<>();

        // Each collector's result is added whole; a collector returning null would make addAll
        // throw a NullPointerException and fail the whole request.
        jmxDataCollectors.forEach(jmxDataCollector -> {
            List<JmxData> jmxDataList = jmxDataCollector.collect();
            jmxDataMergeList.addAll(jmxDataList);
        });

        // 转换成statistics结果
        return translate(jmxDataMergeList);
    }

    private Map<String, Object> translate(List<JmxData> jmxDatas) {
        // The TreeMap keeps keys sorted. A name put twice keeps only the last value: with two web
        // modules, only the later module's melnetix.webmodule.path remains. A null name throws,
        // because TreeMap with natural ordering rejects null keys.
        Map<String, Object> result = new TreeMap<>();

        jmxDatas.forEach(jmxData -> {
            result.put(jmxData.getName(), jmxData.getValue());
        });

        return result;
    }

}
