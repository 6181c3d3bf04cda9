/*
 * Decides which meters the monitor's registry keeps and adds configured common tags to each kept
 * meter. The enable map is read on every accept call. The common-tag filter is built once in the
 * constructor, so later changes to the tags map are not seen.
 */
package com.melnetix.springboot.monitor.meter.autoconfig;

import com.melnetix.commons.monitor.core.instrument.Meter;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.Tags;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilter;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilterReply;

import java.util.Map;

/**
 * Applies {@code management.monitor.enable} (by meter name prefix, most specific first, then
 * {@code all}) and adds {@code management.monitor.tags} to every meter.
 */
public class PropertiesMeterFilter implements MeterFilter {

    private final MonitorProperties properties;

    private final MeterFilter commonTags;

    public PropertiesMeterFilter(MonitorProperties properties) {
        this.properties = properties;
        // Every configured tag entry is folded into one Tags value. An empty map gives empty
        // common tags.
        this.commonTags = MeterFilter.commonTags(properties.getTags().entrySet().stream()
                .map((entry) -> Tag.of(entry.getKey(), entry.getValue())).reduce(Tags.empty(), Tags::and, Tags::and));
    }

    @Override
    public MeterFilterReply accept(Meter.Id id) {
        // An enabled name gets NEUTRAL rather than ACCEPT, so later filters can still deny it.
        return lookup(this.properties.getEnable(), id.getName()) ? MeterFilterReply.NEUTRAL : MeterFilterReply.DENY;
    }

    @Override
    public Meter.Id map(Meter.Id id) {
        return this.commonTags.map(id);
    }

    private boolean lookup(Map<String, Boolean> enable, String name) {
        // The prefix is cut at each dot: a.b.c checks a.b.c, then a.b, then a. A name without a
        // dot is checked once, and an empty name is not checked at all.
        for (String prefix = name; !prefix.isEmpty(); prefix = prefix.contains(".") ? prefix.substring(0, prefix.lastIndexOf('.')) : "") {
            Boolean enabled = enable.get(prefix);
            if (enabled != null) {
                return enabled;
            }
        }
        // "all" applies only when no prefix has an entry. With no "all" entry, meters are enabled.
        return enable.getOrDefault("all", true);
    }

}
