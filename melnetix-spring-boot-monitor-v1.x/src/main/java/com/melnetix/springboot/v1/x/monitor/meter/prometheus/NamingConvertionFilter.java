/*
 * Renames meters by replacing a meter id's name with its value from a key map taken from the
 * monitor properties. Names that are not in the map, or that map to null or empty, keep their
 * name.
 */
package com.melnetix.springboot.v1.x.monitor.meter.prometheus;

import com.melnetix.commons.monitor.core.instrument.Meter;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilter;
import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;
import com.melnetix.springboot.v1.x.monitor.meter.autoconfig.MonitorProperties;

import java.util.Map;

/**
 * Implement for NamingConvention filter
 */
public class NamingConvertionFilter implements MeterFilter{
    private final Map<String, String> keysMap;
    private static final Log logger = LogFactory.getLog(NamingConvertionFilter.class);

    public NamingConvertionFilter(MonitorProperties properties){
        this.keysMap = properties.getKeysMap();
        // The map is taken before setKeysMap(null) is called on the properties, and from then on
        // the filter works only from its own reference.
        properties.setKeysMap(null);
    }

    private String getMappedName(String name) {
        if (keysMap == null || keysMap.isEmpty()) {
            return name;
        }

        if(!keysMap.containsKey(name)) {
            return name;
        }

        String value = keysMap.get(name);
        if(logger.isDebugEnabled()){
            logger.debug("Monitor convert key:" + name + ", value:" + value);
        }
        // For example, with {"a": "b"} the name a becomes b, while with {"a": ""} the name a stays
        // a.
        return  (value == null || value.length() == 0) ? name : value;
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
