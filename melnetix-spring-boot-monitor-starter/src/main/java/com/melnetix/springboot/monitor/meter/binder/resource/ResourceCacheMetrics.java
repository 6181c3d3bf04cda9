/*
 * Publishes cache gauges for JMX MBeans of type WebResourceRoot whose key properties mark them as
 * the cache, and skips monitor contexts. Each gauge reads its attribute from the MBean server
 * every time it is sampled. The inherited lookup is overridden so that non-cache MBeans are
 * ignored. If cache MBeans already exist, they are registered at once. Otherwise a listener on the
 * MBean server delegate waits for a cache MBean to appear, then queries again and registers every
 * match with the same callback.
 */
package com.melnetix.springboot.monitor.meter.binder.resource;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.Tags;
import com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics;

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
	 * Matched as a substring of the name's key properties, so only a resource root's cache MBean
	 * passes.
	 */
	private final String CACHE_CONTAINS = "name=Cache";

	public ResourceCacheMetrics(Iterable<Tag> tags) {
		super(tags);
	}

	@Override
	protected void customMetricsRegister(MeterRegistry registry) {
		registerMetricsEventually("type", "WebResourceRoot", (name, allTag) -> {
			String context = name.getKeyProperty("context");
			// MBeans of contexts whose name contains _monitor-context get no gauges.
			if (!context.contains("_monitor-context")) {
				Gauge.builder("melnetix.WebSourceRoot.cache.size", mBeanServer, (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "size"))).tags(allTag).description("\u5f53\u524d\u7f13\u5b58\u6570")
					.register(registry);
				// Only maxSize is given a unit (KB); the other gauges have none.
				Gauge.builder("melnetix.WebSourceRoot.cache.maxSize", mBeanServer, (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "maxSize"))).tags(allTag).description("\u6700\u5927\u7f13\u5b58\u6570")
					.baseUnit("KB").register(registry);
				Gauge.builder("melnetix.WebSourceRoot.cache.hitCount", mBeanServer, (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "hitCount"))).tags(allTag).description("\u547d\u4e2d\u7f13\u5b58")
					.register(registry);
				Gauge.builder("melnetix.WebSourceRoot.cache.lookupCount", mBeanServer, (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "lookupCount"))).tags(allTag).description("\u67e5\u627e\u6b21\u6570")
					.register(registry);
				Gauge.builder("melnetix.WebSourceRoot.cache.ttl", mBeanServer, (s) -> safeDouble(() -> mBeanServer.getAttribute(name, "ttl"))).tags(allTag).description("\u7f13\u5b58\u6761\u76ee\u5b58\u6d3b\u65f6\u957f(\u6beb\u79d2)")
					.register(registry);
			}
		});
	}

	@Override
	protected void registerMetricsEventually(String key, String value, BiConsumer<ObjectName, Iterable<Tag>> perObject) {
		// With no domain there is nothing to query, so the listener path is taken directly.
		if (getJmxDomain() != null) {
			try {
				// For key k, value v and domain D, the pattern is D:k=v,*, which also matches
				// names that have further key properties.
				String name = getJmxDomain() + ":" + key + "=" + value + ",*";

				// 对应任意key和value组合都可以匹配
				Set<ObjectName> objectNames = mBeanServer.queryNames(new ObjectName(name), null);
				// Only cache MBeans count: with none yet, a listener waits for them.
				objectNames.removeIf((objectName) -> !objectName.getCanonicalName().contains(CACHE_CONTAINS));
				if (!objectNames.isEmpty()) {
					// Matches are visited in descending ObjectName order, each tagged with the
					// common tags plus its name tag.
					objectNames.stream().sorted(Comparator.reverseOrder()).forEach((objectName) -> {
						perObject.accept(objectName, Tags.concat(tags, nameTag(objectName)));
					});
					// Returning here skips the listener, so it is added only when no cache MBean
					// exists yet.
					return;
				}
			} catch (MalformedObjectNameException e) {
				throw new RuntimeException("Error registering melnetix JMX based metrics", e);
			}
		}
		registerMetricsWithNotificationListener(key, value, perObject);
	}

	@Override
	protected void registerMetricsWithNotificationListener(String key, String value, BiConsumer<ObjectName, Iterable<Tag>> perObject) {

		// 通知监听器注册实例已经存在和动态生成的一次性MBean
		NotificationListener notificationListener = new NotificationListener() {
			@Override
			public void handleNotification(Notification notification, Object handback) {
				MBeanServerNotification mBeanServerNotification = (MBeanServerNotification) notification;
				ObjectName objectFromNotification = mBeanServerNotification.getMBeanName();
				// An empty domain in the notified name falls back to the configured domain.
				String domain = objectFromNotification.getDomain();
				if (StringUtils.isEmpty(domain)) {
					domain = getJmxDomain();
				}
				String name = domain + ":" + key + "=" + value + ",*";

				try {
					Set<ObjectName> objectNames = mBeanServer.queryNames(new ObjectName(name), null);
					// On a match the handler returns and the listener stays registered, so later
					// cache registrations run the callback again for all matching MBeans.
					if (!objectNames.isEmpty()) {
						objectNames.stream()
							.filter(objectName -> objectName.getCanonicalName().contains(CACHE_CONTAINS))
							.sorted(Comparator.reverseOrder()).forEach(objectName -> perObject.accept(objectName, Tags
							.concat(tags, nameTag(objectName))));
						return;
					}

				} catch (MalformedObjectNameException ignored) {
				}

				try {
					// Reached when the query finds no cache MBean or the pattern is malformed; the
					// listener then unregisters itself and leaves the tracked set.
					mBeanServer.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME, this);
					notificationListeners.remove(this);
				} catch (InstanceNotFoundException | ListenerNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		};

		notificationListeners.add(notificationListener);

		// 缓存注册MBean通知
		NotificationFilter notificationFilter = notification -> {
			// Only registration events reach the handler; unregistration events are dropped.
			if (!MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType())) {
				return false;
			}
			ObjectName objectName = ((MBeanServerNotification) notification).getMBeanName();
			return objectName.getKeyPropertyListString().contains(CACHE_CONTAINS);
		};

		try {
			// The delegate emits an event for every MBean registered in this server, and the
			// filter narrows those events to cache MBeans.
			mBeanServer.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, notificationListener, notificationFilter, null);
		} catch (InstanceNotFoundException e) {
			throw new RuntimeException("Error registering MBean listener", e);
		}
	}

}
