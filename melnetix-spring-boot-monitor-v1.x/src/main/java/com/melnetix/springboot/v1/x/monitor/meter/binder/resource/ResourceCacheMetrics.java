/*
 * Binds five cache gauges for each web-resource cache MBean, meaning an object of type
 * WebResourceRoot whose name contains name=Cache. Contexts whose context key contains
 * _monitor-context are skipped. The class overrides both registration steps. First it queries
 * MBeans that already exist, keeps only cache names, and binds them in reverse name order. If
 * there is no domain or no match, it installs a listener on the MBean server delegate. That
 * listener wakes on cache MBean registrations and binds them then. The shared state is
 * mBeanServer, tags and notificationListeners.
 */
package com.melnetix.springboot.v1.x.monitor.meter.binder.resource;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.Tags;
import com.melnetix.springboot.v1.x.monitor.meter.binder.AbstractJmxBaseMetrics;

import java.util.Comparator;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class ResourceCacheMetrics extends AbstractJmxBaseMetrics {

    /**
     * Matched as a substring, against the canonical name when querying and against the
     * key-property-list string in the notification filter.
     */
    private final String CACHE_CONTAINS = "name=Cache";

    public ResourceCacheMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        registerMetricsEventually("type", "WebResourceRoot",
                (name,allTag) -> {
                    // Relies on every matched name having a context key property.
                    if(!name.getKeyProperty("context").contains("_monitor-context")) {
                        Gauge.builder("melnetix.WebSourceRoot.cache.size", mBeanServer,
                                        (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "size")))
                                .tags(allTag).description("当前缓存数").register(registry);
                        // The only gauge here given a base unit, KB.
                        Gauge.builder("melnetix.WebSourceRoot.cache.maxSize", mBeanServer,
                                        (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "maxSize")))
                                .baseUnit("KB").tags(allTag)
                                .description("最大缓存数").register(registry);
                        Gauge.builder("melnetix.WebSourceRoot.cache.hitCount", mBeanServer,
                                        (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "hitCount")))
                                .tags(allTag).description("命中缓存").register(registry);
                        Gauge.builder("melnetix.WebSourceRoot.cache.lookupCount", mBeanServer,
                                        (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "lookupCount")))
                                .tags(allTag).description("查找次数").register(registry);
                        Gauge.builder("melnetix.WebSourceRoot.cache.ttl", mBeanServer,
                                        (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "ttl")))
                                .tags(allTag).description("缓存条目存活时长(毫秒)").register(registry);
                    }
                });

    }

    /**
     * Only the "name=Cache" MBeans below WebResourceRoot are bound, in reverse name order.
     * @param key
     * @param value
     * @param perObject
     */
    @Override
    protected void registerMetricsEventually(String key, String value, BiConsumer<ObjectName, Iterable<Tag>> perObject) {
        if(getJmxDomain() != null) {
            try {
                // With domain D the pattern is D:type=WebResourceRoot,*, and the trailing ,* lets
                // names with extra keys such as context or name match.
                String name = getJmxDomain() + ":" + key + "=" + value + ",*";
                Set<ObjectName> objectNames = mBeanServer.queryNames(new ObjectName(name),null);
                // Only name=Cache MBeans count: with none yet, a listener waits for them.
                objectNames.removeIf(objectName -> !objectName.getCanonicalName().contains(CACHE_CONTAINS));
                if(!objectNames.isEmpty()) {
                    // ObjectName is Comparable, so this is reverse natural order. The return skips
                    // the listener once at least one cache MBean has been bound.
                    objectNames.stream().sorted(Comparator.reverseOrder()).forEach(objectName -> perObject.accept(objectName,Tags.concat(tags,nameTag(objectName))));
                    return ;
                }
            } catch (MalformedObjectNameException e) {
                // A malformed pattern fails outright instead of falling back to the listener.
                throw new RuntimeException("Error registering melnetix JMX based metrics", e);
            }

        }
        // Reached when there is no domain or no cache MBean is registered yet. The listener binds
        // the gauges when matching MBeans appear later.
        registerMetricsWithNotificationListener(key, value, perObject);
    }

    @Override
    protected void registerMetricsWithNotificationListener(final String key, final String value, final BiConsumer<ObjectName, Iterable<Tag>> perObject) {
        // An anonymous class rather than a lambda, so that the handler can pass itself as this
        // when it deregisters. The query uses the notifying MBean's domain and falls back to
        // getJmxDomain when that domain is empty.
        NotificationListener notificationListener = new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                MBeanServerNotification mBeanServerNotification = (MBeanServerNotification)notification;
                ObjectName objectFromNotification = mBeanServerNotification.getMBeanName();
                String domain = objectFromNotification.getDomain();
                if(StringUtils.isEmpty(domain)) domain = getJmxDomain();
                String name = domain + ":" + key + "=" + value + ",*";
                try {
                    Set<ObjectName> objectNames = mBeanServer.queryNames(new ObjectName(name),null);
                    // The emptiness check comes before the cache filter. A non-empty result with
                    // no cache names still returns and keeps the listener. While the listener
                    // stays registered, each later notification calls perObject again for every
                    // cache MBean found, including ones bound before.
                    if(!objectNames.isEmpty()) {
                        objectNames.stream().filter(objectName -> objectName.getCanonicalName().contains(CACHE_CONTAINS)).sorted(Comparator.reverseOrder()).forEach(objectName -> perObject.accept(objectName,Tags.concat(tags,nameTag(objectName))));
                        return ;
                    }
                } catch (MalformedObjectNameException e) {
                    //注销此次监听
                }
                // Reached only when the query found nothing or the pattern was malformed. The
                // listener then removes itself from the server and from notificationListeners.
                try {
                    mBeanServer.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME, this);
                    notificationListeners.remove(this);
                } catch (InstanceNotFoundException|ListenerNotFoundException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        // Added to the shared collection before registration with the server, so the removal in
        // the handler finds it.
        notificationListeners.add(notificationListener);

        // Passes only registration notifications whose key properties contain name=Cache.
        // Unregistrations and unrelated MBeans never reach the handler.
        NotificationFilter notificationFilter = notification -> {
            if (!MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType()))
                return false;
            final ObjectName objectName = ((MBeanServerNotification) notification).getMBeanName();
            return objectName.getKeyPropertyListString().contains(CACHE_CONTAINS);
        };
        try {
            // A null handback, because the handler does not use one. A missing delegate is
            // rethrown as a RuntimeException.
            mBeanServer.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, notificationListener, notificationFilter, null);
        } catch (InstanceNotFoundException e) {
            throw new RuntimeException("Error registering MBean listener", e);
        }
    }
}
