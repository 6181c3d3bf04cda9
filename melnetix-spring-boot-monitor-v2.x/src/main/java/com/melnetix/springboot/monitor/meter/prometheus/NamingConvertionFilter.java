/*
 * Renames each meter id by looking up its name in a map taken from the monitor properties when the
 * filter is built. Names missing from the map, or mapped to null or an empty string, pass through
 * unchanged.
 */
package com.melnetix.springboot.monitor.meter.prometheus;

import com.melnetix.commons.monitor.core.instrument.Meter;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilter;
import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;
import com.melnetix.springboot.monitor.meter.autoconfig.MonitorProperties;

import java.util.Map;

/**
 * 监控指标命名转换过滤器
 */
public class NamingConvertionFilter implements MeterFilter{

	private final Map<String, String> keysMap;

	private static final Log logger = LogFactory.getLog(NamingConvertionFilter.class);

	public NamingConvertionFilter(MonitorProperties properties) {
		this.keysMap = properties.getKeysMap();
		// The filter keeps its own reference to the map and sets the property to null.
		properties.setKeysMap(null);
	}

	private String getMappedName(String name) {
		if (this.keysMap == null || this.keysMap.isEmpty()) {
			return name;
		}
		if (!keysMap.containsKey(name)) {
			return name;
		}
		String value = keysMap.get(name);
		if (logger.isDebugEnabled()) {
			logger.debug("Monitor convert key:" + name + ", value:" + value);
		}
		// For example, an entry "a" -> "" leaves "a" as is.
		return (value == null || value.length() == 0) ? name : value;
	}

	@Override
	public Meter.Id map(Meter.Id id) {
		String mappedName = getMappedName(id.getName());
		if (mappedName != null) {
			return id.withName(mappedName);
		}
		return id;
	}

}
