/*
 * Checks that a JMX binder registers gauges both for MBeans already on the server at bind time and
 * for MBeans registered after it, with tags taken from the ObjectName.
 */
package com.melnetix.springboot.monitor.meter.binder;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.simple.SimpleMeterRegistry;

import java.lang.management.ManagementFactory;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.Test;

class AbstractJmxBaseMetricsTest {

    /**
     * StandardMBean exposes getCount as the attribute "Count", which the gauge reads by that name.
     */
    public interface ProbeMBean {

        int getCount();

    }

    static class TestBinder extends AbstractJmxBaseMetrics {

        TestBinder() {
            super(Collections.emptyList());
        }

        @Override
        protected void customMetricsRegister(MeterRegistry registry) {
            // The gauge reads "Count" again at each sample, so its value follows the MBean and not
            // a value copied at bind time.
            registerMetricsEventually("type", "Probe", (name, tags) -> Gauge.builder("probe.count", this.mBeanServer,
                    (server) -> safeDouble(() -> server.getAttribute(name, "Count"))).tags(tags).register(registry));
        }

    }

    @Test
    void bindsMBeansRegisteredNowAndLater() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The probe always returns 7, so each asserted gauge value is 7.
        ProbeMBean probe = () -> 7;
        // The name value is quoted here, and the assertion below expects the tag as first, without
        // quotes.
        server.registerMBean(new StandardMBean(probe, ProbeMBean.class), new ObjectName("MelneTix:type=Probe,name=\"first\""));
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        TestBinder binder = new TestBinder();
        binder.bindTo(registry);
        assertThat(registry.get("probe.count").tag("name", "first").gauge().value()).isEqualTo(7);

        SimpleMeterRegistry later = new SimpleMeterRegistry();
        TestBinder waiting = new TestBinder();
        // The first probe is removed before the second binder binds, so at bind time it finds no
        // matching MBean.
        server.unregisterMBean(new ObjectName("MelneTix:type=Probe,name=\"first\""));
        waiting.bindTo(later);
        assertThat(later.find("probe.count").gauge()).isNull();
        // Registered after bindTo returns, and the gauge is asserted right after, so the binder
        // must pick up new MBeans as they are registered.
        server.registerMBean(new StandardMBean(probe, ProbeMBean.class), new ObjectName("MelneTix:type=Probe,name=second"));
        assertThat(later.get("probe.count").tag("name", "second").gauge().value()).isEqualTo(7);
        // The platform MBean server is shared across the JVM, so the probe is removed to keep it
        // out of other tests.
        server.unregisterMBean(new ObjectName("MelneTix:type=Probe,name=second"));
    }

}
