/*
 * Reports cache figures for each JMX object of type WebResourceRoot, leaving out any whose context
 * key contains _monitor-context. collect builds a new list, and collectResourceCacheJmxData fills
 * it through the callback it passes to collectJmxDataEventually, adding five entries for each
 * accepted name.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.resource;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * ResourceCache的相关数据采集
 *
 */
public class ResourceCacheJmxCollector extends AbstractJmxCollector implements JmxDataCollector {




	@Override
	public List<JmxData> collect() {

		List<JmxData> jmxDataList = new ArrayList<>();
		
		collectResourceCacheJmxData(jmxDataList);

		return jmxDataList;
	}

	/**
	 * 采集ResourceCache相关数据
	 * 
	 * @param jmxDataList
	 *            数据列表
	 */
	private void collectResourceCacheJmxData(List<JmxData> jmxDataList) {

	    // Only names that pass the context check add entries, so a skipped name adds none and the
	    // result can be empty.
	    this.collectJmxDataEventually("type", "WebResourceRoot", name -> {


	    	// 跳过context名称带有"_monitor-context"的ObjectName
			if(!name.getKeyProperty("context").contains("_monitor-context")) {

				// Hits and lookups are reported separately, so any ratio is left to the consumer;
				// for example, 80 hits over 100 lookups is 0.8.
				jmxDataList.add(createJmxData("melnetix.webSourceRoot.cache.size", s -> safeString(() -> s.getAttribute(name, "size"))));

				jmxDataList.add(createJmxData("melnetix.webSourceRoot.cache.maxSize", s -> safeString(() -> s.getAttribute(name, "maxSize"))));

				jmxDataList.add(createJmxData("melnetix.webSourceRoot.cache.hitCount", s -> safeString(() -> s.getAttribute(name, "hitCount"))));

				jmxDataList.add(createJmxData("melnetix.webSourceRoot.cache.lookupCount", s -> safeString(() -> s.getAttribute(name, "lookupCount"))));

				jmxDataList.add(createJmxData("melnetix.webSourceRoot.cache.ttl", s -> safeString(() -> s.getAttribute(name, "ttl"))));
			}

	    });
	}

}
