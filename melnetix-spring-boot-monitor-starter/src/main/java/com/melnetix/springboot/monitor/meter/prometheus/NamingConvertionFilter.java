/*
 * Renames meters by looking up each meter id's name in a key map read from the monitor properties.
 * The original name is kept when the map is null or empty, lacks the key, or maps the key to a
 * null or empty value. The constructor copies the map reference and then sets the properties' map
 * to null, so later reads from the properties see no map.
 */
package com.melnetix.springboot.monitor.meter.prometheus;

import com.melnetix.commons.monitor.core.instrument.Meter;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilter;
import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;
import com.melnetix.springboot.monitor.meter.autoconfig.MonitorProperties;

import java.util.Map;

public class NamingConvertionFilter implements MeterFilter {
    private final Map<String, String> keysMap;
    private final static Log logger = LogFactory.getLog(NamingConvertionFilter.class);

    public NamingConvertionFilter(MonitorProperties properties) {
        this.keysMap = properties.getKeysMap();
        //清空保存的配置
        properties.setKeysMap(null);
    }

    private String getMappedName(String name) {
        if (keysMap == null || keysMap.isEmpty()) {
            return name;
        }
        if (!keysMap.containsKey(name)) {
            return name;
        }
        String value = keysMap.get(name);
        if (logger.isDebugEnabled()) {
            logger.debug("Monitor convert key:" + name + ", value:" + value);
        }
        // For example, an entry mapping "jvm.memory" to "" leaves the name "jvm.memory" unchanged.
        return (value == null || value.isEmpty()) ? name : value;
    }

    @Override
    public Meter.Id map(Meter.Id id) {
        String mappedName = getMappedName(id.getName());
        // This is null only when the id's own name was null, and then the id is returned as is.
        if (mappedName != null) {
            return id.withName(mappedName);
        }
        return id;
    }
}
