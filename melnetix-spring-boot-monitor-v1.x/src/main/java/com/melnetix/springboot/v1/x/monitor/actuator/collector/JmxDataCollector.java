package com.melnetix.springboot.v1.x.monitor.actuator.collector;

import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.util.List;

/**
 * JMX指标数据收集器接口
 */
public interface JmxDataCollector {
	/**
	 * 采集对应JMX指标
	 * @return 返回JMX指标对象列表
	 */
	List<JmxData> collect();
}
