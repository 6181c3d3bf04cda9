package com.melnetix.springboot.monitor.meter.binder;

import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.Tags;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Base of the binders that read the MelneTix server's MBeans (domain {@value #JMX_DOMAIN}): each
 * MBean of a type is bound once it is registered, whether before or after the binder.
 */
public abstract class AbstractJmxBaseMetrics implements MeterBinder {

    /**
     * The domain of the server's MBeans, which is the name of its engine.
     */
    public static final String JMX_DOMAIN = "MelneTix";

    /**
     * Shared daemon thread for attributes that are read some time after binding.
     */
    protected static final ScheduledExecutorService delayGetAttributeFromJmxService =
            Executors.newSingleThreadScheduledExecutor((runnable) -> {
                Thread thread = new Thread(runnable, "melnetix-monitor-jmx");
                thread.setDaemon(true);
                return thread;
            });

    protected final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

    protected final Iterable<Tag> tags;

    /**
     * The listeners that subclasses register on their own.
     */
    protected final Set<NotificationListener> notificationListeners = ConcurrentHashMap.newKeySet();

    protected AbstractJmxBaseMetrics(Iterable<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        customMetricsRegister(registry);
    }

    /**
     * Registers the binder's meters on the registry.
     */
    protected abstract void customMetricsRegister(MeterRegistry registry);

    protected String getJmxDomain() {
        return JMX_DOMAIN;
    }

    /**
     * Hands each MBean {@code domain:key=value,*} to {@code perObject} with the binder's tags and
     * its name tag: those registered now at once, else each one as it is registered.
     */
    protected void registerMetricsEventually(String key, String value, BiConsumer<ObjectName, Iterable<Tag>> perObject) {
        Set<ObjectName> objectNames = queryNames(this.mBeanServer, getJmxDomain(), key, value);
        if (!objectNames.isEmpty()) {
            objectNames.forEach((objectName) -> perObject.accept(objectName, Tags.concat(this.tags, nameTag(objectName))));
            return;
        }
        registerMetricsWithNotificationListener(key, value, perObject);
    }

    protected void registerMetricsWithNotificationListener(String key, String value,
            BiConsumer<ObjectName, Iterable<Tag>> perObject) {
        listenForRegistrations(this.mBeanServer, getJmxDomain(), key, value,
                (objectName) -> perObject.accept(objectName, Tags.concat(this.tags, nameTag(objectName))));
    }

    protected Iterable<Tag> nameTag(ObjectName name) {
        String nameTagValue = name.getKeyProperty("name");
        return nameTagValue == null ? Tags.empty() : Tags.of("name", nameTagValue.replace("\"", ""));
    }

    /**
     * The value as a double, or NaN when it cannot be read or is no number.
     */
    public static double safeDouble(Callable<Object> callable) {
        try {
            return ((Number) callable.call()).doubleValue();
        } catch (Exception ex) {
            return Double.NaN;
        }
    }

    /**
     * The value as a whole number, or 0 when it is null, no whole number or cannot be read.
     */
    public static long safeLong(Callable<Object> callable) {
        try {
            return Long.parseLong(callable.call().toString());
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * The time as {@code yyyy-MM-dd HH:mm:ss} in the default time zone, or empty for null or 0.
     */
    public static String timeStamp2DateString(Long timeStamp) {
        if (timeStamp == null || timeStamp == 0) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeStamp));
    }

    /**
     * The value as text ({@code "null"} for null), or empty when it cannot be read.
     */
    public static String safeString(Callable<Object> callable) {
        try {
            return String.valueOf(callable.call());
        } catch (Exception ex) {
            return "";
        }
    }

    public static Set<ObjectName> queryNames(MBeanServer mBeanServer, String domain, String key, String value) {
        try {
            return mBeanServer.queryNames(new ObjectName(domain + ":" + key + "=" + value + ",*"), null);
        } catch (MalformedObjectNameException ex) {
            throw new IllegalArgumentException("Error registering melnetix JMX based metrics", ex);
        }
    }

    /**
     * Hands each MBean of {@code domain} whose {@code key} is {@code value} to {@code perObject}
     * when it is registered.
     */
    public static void listenForRegistrations(MBeanServer mBeanServer, String domain, String key,
            String value, Consumer<ObjectName> perObject) {
        NotificationListener listener = (notification, handback) ->
                perObject.accept(((MBeanServerNotification) notification).getMBeanName());
        NotificationFilter filter = (notification) -> {
            if (!MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType())) {
                return false;
            }
            ObjectName objectName = ((MBeanServerNotification) notification).getMBeanName();
            return objectName.getDomain().equals(domain) && value.equals(objectName.getKeyProperty(key));
        };
        try {
            mBeanServer.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, listener, filter, null);
        } catch (InstanceNotFoundException ex) {
            throw new IllegalStateException("Error registering MBean listener", ex);
        }
    }

}
