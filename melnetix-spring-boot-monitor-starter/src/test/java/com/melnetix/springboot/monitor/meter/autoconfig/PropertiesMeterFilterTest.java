/*
 * Checks the filter built from the monitor properties: how the enable map, read by name prefix
 * with "all" as a fallback, decides a meter's reply, and how common tags are merged into a meter's
 * id.
 */
package com.melnetix.springboot.monitor.meter.autoconfig;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnetix.commons.monitor.core.instrument.Meter;
import com.melnetix.commons.monitor.core.instrument.Tags;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilterReply;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertiesMeterFilterTest {

    /**
     * Every test id carries its own tag a=1, which the tag test needs in order to show a clash
     * with a common tag.
     */
    private static Meter.Id id(String name) {
        return new Meter.Id(name, Tags.of("a", "1"), null, null, Meter.Type.GAUGE);
    }

    @Test
    void theMostSpecificPrefixDecidesThenAllThenEnabled() {
        MonitorProperties properties = new MonitorProperties();
        // "jvm.memory.used" matches both keys and the longer key (true) gives NEUTRAL,
        // "jvm.threads.live" matches only "jvm" (false) and gives DENY, and "process.uptime"
        // matches no key and gives NEUTRAL.
        properties.setEnable(Map.of("jvm", false, "jvm.memory", true));
        PropertiesMeterFilter filter = new PropertiesMeterFilter(properties);
        assertThat(filter.accept(id("jvm.memory.used"))).isEqualTo(MeterFilterReply.NEUTRAL);
        assertThat(filter.accept(id("jvm.threads.live"))).isEqualTo(MeterFilterReply.DENY);
        assertThat(filter.accept(id("process.uptime"))).isEqualTo(MeterFilterReply.NEUTRAL);
        // With no "jvm" key, "jvm.threads.live" falls back to "all" (false) and is denied, while
        // "process" (true) lets "process.uptime" through.
        properties.setEnable(Map.of("all", false, "process", true));
        filter = new PropertiesMeterFilter(properties);
        assertThat(filter.accept(id("process.uptime"))).isEqualTo(MeterFilterReply.NEUTRAL);
        assertThat(filter.accept(id("jvm.threads.live"))).isEqualTo(MeterFilterReply.DENY);
    }

    @Test
    void commonTagsAreAddedWithoutReplacingTheMetersOwn() {
        MonitorProperties properties = new MonitorProperties();
        // The common "a" clashes with the meter's own a=1, and the meter's value is kept.
        properties.setTags(Map.of("region", "test", "a", "common"));
        Meter.Id mapped = new PropertiesMeterFilter(properties).map(id("jvm.memory.used"));
        assertThat(mapped.getTag("region")).isEqualTo("test");
        assertThat(mapped.getTag("a")).isEqualTo("1");
    }

}
