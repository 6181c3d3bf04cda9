/*
 * Binds the server's MBeans to a Micrometer MeterRegistry, reusing the monitor's JMX base class of
 * the same simple name for lookups, listeners and value conversion. bindTo hands the registry to
 * the subclass's customMetricsRegister, which usually calls registerMetricsEventually with a key
 * and value. MBeans that match now are passed on at once with the binder's tags plus a name tag;
 * if none match, a registration listener passes each later match. The static helpers only forward
 * to the monitor class.
 */
package com.melnetix.springboot.monitor.actuator.binder;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The application's Micrometer twin of the monitor's JMX binder base: binders of the server's
 * MBeans for the application's own {@link MeterRegistry}.
 */
public abstract class AbstractJmxBaseMetrics implements MeterBinder {

    /**
     * The platform server, which is also the one passed to the monitor's queryNames and
     * listenForRegistrations.
     */
    protected final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

    protected final Iterable<Tag> tags;

    protected AbstractJmxBaseMetrics(Iterable<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        customMetricsRegister(registry);
    }

    protected abstract void customMetricsRegister(MeterRegistry registry);

    protected String getJmxDomain() {
        return com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics.JMX_DOMAIN;
    }

    protected void registerMetricsEventually(String key, String value, BiConsumer<ObjectName, Iterable<Tag>> perObject) {
        Set<ObjectName> objectNames = com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics
                .queryNames(this.mBeanServer, getJmxDomain(), key, value);
        // When at least one match exists, the method returns without adding a listener, so matches
        // registered afterwards are not bound.
        if (!objectNames.isEmpty()) {
            objectNames.forEach((objectName) -> perObject.accept(objectName, Tags.concat(this.tags, nameTag(objectName))));
            return;
        }
        // Each registration in the domain whose key property equals value is passed on with the
        // same tag set as the immediate case.
        com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics
                .listenForRegistrations(this.mBeanServer, getJmxDomain(), key, value,
                        (objectName) -> perObject.accept(objectName, Tags.concat(this.tags, nameTag(objectName))));
    }

    protected Iterable<Tag> nameTag(ObjectName name) {
        String nameTagValue = name.getKeyProperty("name");
        // Quotes are removed from the value, so a key property name="pool1" (quoted) becomes the
        // tag name=pool1.
        return nameTagValue == null ? Tags.empty() : Tags.of("name", nameTagValue.replace("\"", ""));
    }

    /**
     * Yields NaN when the call fails or the result is not a Number.
     */
    protected static double safeDouble(Callable<Object> callable) {
        return com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics.safeDouble(callable);
    }

    /**
     * Yields 0 when the result is null, not a whole number, or the call fails.
     */
    protected static long safeLong(Callable<Object> callable) {
        return com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics.safeLong(callable);
    }

    /**
     * Yields an empty string for null or 0.
     */
    protected static String timeStamp2DateString(Long timeStamp) {
        return com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics.timeStamp2DateString(timeStamp);
    }

    /**
     * Yields "null" for a null result and an empty string when the call fails.
     */
    protected static String safeString(Callable<Object> callable) {
        return com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics.safeString(callable);
    }

}
