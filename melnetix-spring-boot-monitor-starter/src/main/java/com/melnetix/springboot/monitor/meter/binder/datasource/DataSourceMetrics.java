/*
 * Exposes the connection-pool MBeans of the com.melnetix.hulk domain as gauges, each tagged with
 * the data-source name cut from the MBean's name. Binding registers the PoolConfig gauges first
 * and the Pool gauges second. Each goes through an overridden registerMetricsEventually that
 * queries for MBeans whose type starts with the given text and, when none exist yet, falls back to
 * an overridden listener on MBean registrations. Pool figures read as whole numbers, with 0 for an
 * unreadable attribute; config figures read as doubles, with NaN instead.
 */
package com.melnetix.springboot.monitor.meter.binder.datasource;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.Tags;
import com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

public class DataSourceMetrics extends AbstractJmxBaseMetrics {

    /**
     * No binder tags, so the tags that reach the callbacks are only each MBean's name tag.
     */
    public DataSourceMetrics() {
        super(Collections.emptyList());
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        registerPoolConfig(registry);

        registerPool(registry);
    }

    /**
     * Binds every MBean whose type starts with "Pool (" to eleven gauges, each reading its
     * attribute through safeLong on every sample, so a missing or non-numeric attribute shows as
     * 0.
     */
    private void registerPool(MeterRegistry registry) {

        // The value keeps its space and "(": the query becomes "com.melnetix.hulk:type=Pool (*",
        // the listener filter accepts any type containing "Pool (", and the text between the
        // parentheses becomes the dataSource tag.
        registerMetricsEventually("type", "Pool (", (objectName, allTags) -> {

            // The allTags argument is not applied to these gauges; each gauge carries only its
            // dataSource tag.
            String dataSourceName = matchDataSourceName(objectName.getCanonicalName());

            //活跃的连接数
            Gauge.builder("melnetix.datasource.ActiveConnections", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "ActiveConnections")))
                    .tag("dataSource", dataSourceName)
                    .description("活跃的连接数")
                    .baseUnit("connections")
                    .register(registry);

            //连接池总连接数
            Gauge.builder("melnetix.datasource.TotalConnections", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "TotalConnections")))
                    .tag("dataSource", dataSourceName)
                    .description("连接池总连接数")
                    .baseUnit("connections")
                    .register(registry);

            //连接池等待状态连接数
            Gauge.builder("melnetix.datasource.threads.ThreadsAwaitingConnection", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "ThreadsAwaitingConnection")))
                    .tag("dataSource", dataSourceName)
                    .description("连接池等待状态连接数")
                    .baseUnit("connections")
                    .register(registry);

            //池属性,空闲连接数
            Gauge.builder("melnetix.datasource.idle.connections", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "IdleConnections")))
                    .tag("dataSource", dataSourceName)
                    .description("池属性,空闲连接数")
                    .baseUnit("connections")
                    .register(registry);

            //当前发生泄漏并且处在正在回收状态的连接的数量
            Gauge.builder("melnetix.datasource.leakCount", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "LeakCount")))
                    .tag("dataSource", dataSourceName)
                    .description("当前发生泄漏并且处在正在回收状态的连接的数量")
                    .baseUnit("connections")
                    .register(registry);

            //累计发生泄漏且已经回收的连接的数量
            Gauge.builder("melnetix.datasource.accumlateleakCount", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "AccumlateleakCount")))
                    .tag("dataSource", dataSourceName)
                    .description("累计发生泄漏且已经回收的连接的数量")
                    .baseUnit("connections")
                    .register(registry);

            //创建的连接数
            Gauge.builder("melnetix.datasource.createCount", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "CreateCount")))
                    .tag("dataSource", dataSourceName)
                    .description("创建的连接数")
                    .baseUnit("connections")
                    .register(registry);

            //连接数使用峰值
            Gauge.builder("melnetix.datasource.maxUseCount", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "MaxUseCount")))
                    .tag("dataSource", dataSourceName)
                    .description("连接数使用峰值")
                    .baseUnit("connections")
                    .register(registry);

            // These last three have no base unit, unlike the eight connection gauges above.
            Gauge.builder("melnetix.datasource.awaitingConnectionFailureCount", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "AwaitingConnectionFailureCount")))
                    .tag("dataSource", dataSourceName)
                    .description("等待获取数据库连接的失败数")
                    .register(registry);

            Gauge.builder("melnetix.datasource.awaitingConnectionHighCount", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "AwaitingConnectionHighCount")))
                    .tag("dataSource", dataSourceName)
                    .description("等待获取数据库连接的最大失败数")
                    .register(registry);

            // Read through safeLong, which parses the attribute's text as a long, so a value such
            // as 12.5 reads as 0 rather than being rounded.
            Gauge.builder("melnetix.datasource.connectionUsedPercent", mBeanServer,
                    s -> safeLong(() -> s.getAttribute(objectName, "ConnectionUsedPercent")))
                    .tag("dataSource", dataSourceName)
                    .description("活跃连接数占比，百分比值")
                    .register(registry);

        });
    }

    /**
     * Binds every MBean whose type starts with PoolConfig to eight gauges. Seven read through
     * safeDouble, so an unreadable or non-numeric attribute gives NaN, and one carries the pool
     * name as a tag.
     */
    private void registerPoolConfig(MeterRegistry registry) {
        registerMetricsEventually("type", "PoolConfig", (objectName, allTags) -> {

            // When no "(" in the name is followed by a character other than ")", the match finds
            // nothing and the dataSource tag value is null.
            String dataSourceName = matchDataSourceName(objectName.getCanonicalName());

            //线程等待获取连接最大时长，超出后则得到异常信息
            Gauge.builder("melnetix.datasource.ConnectionTimeout", mBeanServer,
                    s -> safeDouble(() -> s.getAttribute(objectName, "ConnectionTimeout")))
                    .tag("dataSource", dataSourceName)
                    .description("线程等待获取连接最大时长，超出后则得到异常信息")
                    .register(registry);

            //池大小属性，连接池最大连接数
            Gauge.builder("melnetix.datasource.MaximumPoolSize", mBeanServer,
                    s -> safeDouble(() -> s.getAttribute(objectName, "MaximumPoolSize")))
                    .tag("dataSource", dataSourceName)
                    .description("池大小属性，连接池最大连接数")
                    .register(registry);

            //最小连接数,自然数
            Gauge.builder("melnetix.datasource.MinimumIdle", mBeanServer,
                    s -> safeDouble(() -> s.getAttribute(objectName, "MinimumIdle")))
                    .tag("dataSource", dataSourceName)
                    .description("最小连接数，自然数")
                    .register(registry);

            //空闲超时时间
            Gauge.builder("melnetix.datasource.idleTimeout", mBeanServer,
                    s -> safeDouble(() -> s.getAttribute(objectName, "IdleTimeout")))
                    .tag("dataSource", dataSourceName)
                    .description("空闲超时时间")
                    .register(registry);

            //连接泄露超时时间
            Gauge.builder("melnetix.datasource.removeAbandonedTime", mBeanServer,
                    s -> safeDouble(() -> s.getAttribute(objectName, "LeakDetectionThreshold")))
                    .tag("dataSource", dataSourceName)
                    .description("连接泄露超时时间")
                    .register(registry);

            //连接最大生命周期
            Gauge.builder("melnetix.datasource.maxLifetime", mBeanServer,
                    s -> safeDouble(() -> s.getAttribute(objectName, "MaxLifetime")))
                    .tag("dataSource", dataSourceName)
                    .description("连接最大生命周期")
                    .register(registry);

            //连接池名称
            Gauge.builder("melnetix.datasource.poolName", mBeanServer, value -> {
                // The value is the fixed NON_METRICS_VALUE; the pool name is read once into the
                // tag, where an unreadable name becomes "" and a null attribute becomes "null".
                return NON_METRICS_VALUE;
            }).tag("dataSource", dataSourceName)
                    .tag("melnetix.datasource.poolName", safeString(() -> mBeanServer.getAttribute(objectName, "PoolName")))
                    .description("连接池名称")
                    .register(registry);

            //验证连接超时时间
            Gauge.builder("melnetix.datasource.validationTimeout", mBeanServer,
                    s -> safeDouble(() -> s.getAttribute(objectName, "ValidationTimeout")))
                    .tag("dataSource", dataSourceName)
                    .description("验证连接超时时间")
                    .register(registry);

        });
    }

    /**
     * Queries with the value as a prefix and hands every found MBean to perObject in reverse
     * natural ObjectName order, with the binder's tags plus the MBean's name tag; only an empty
     * result moves on to the listener.
     */
    @Override
    protected void registerMetricsEventually(String key, String value, BiConsumer<ObjectName, Iterable<Tag>> perObject) {
        String jmxDomain = getJmxDomain();

        // A subclass whose getJmxDomain returns null skips the query and goes straight to the
        // listener.
        if (jmxDomain != null) {
            try {
                // The trailing "*" makes the key value a prefix pattern. For example
                // "com.melnetix.hulk:type=PoolConfig*" matches every PoolConfig MBean whatever its
                // other keys.
                String name = this.getJmxDomain() + ":" + key + "=" + value + "*";
                Set<ObjectName> objectNames = mBeanServer.queryNames(new ObjectName(name), null);
                if (!objectNames.isEmpty()) {
                    objectNames.stream().sorted(Comparator.reverseOrder())
                            .forEach(objectName -> perObject.accept(objectName, Tags.concat(tags, nameTag(objectName))));
                    // Found MBeans are registered directly and no listener is attached. Only an
                    // empty result falls through to the listener below.
                    return;
                }
            } catch (MalformedObjectNameException e) {
                // A value that cannot form an ObjectName pattern fails the bind outright instead
                // of falling back to the listener.
                throw new RuntimeException("Error registering melnetix JMX based metrics", e);
            }
        }

        registerMetricsWithNotificationListener(key, value, perObject);
    }

    /**
     * Installs one listener on the MBean server delegate. It stays attached while matching
     * registrations keep finding MBeans through the prefix query, and removes itself the first
     * time that query comes back empty.
     */
    @Override
    protected void registerMetricsWithNotificationListener(final String key, final String value, final BiConsumer<ObjectName, Iterable<Tag>> perObject) {
        // MBeanServerNotification notifications are emitted when individual MBeans are registered on the platform
        // MBeanServer.
        NotificationListener notificationListener = new NotificationListener() {
            @Override
            public void handleNotification(@SuppressWarnings("NullableProblems") Notification notification,
                                           @SuppressWarnings("NullableProblems") Object handback) {
                // The cast holds because the filter passes only registration notifications, which
                // are MBeanServerNotifications.
                MBeanServerNotification mBeanServerNotification = (MBeanServerNotification) notification;

                ObjectName objectFromNotification = mBeanServerNotification.getMBeanName();
                // The new MBean's domain is used for the query, or the binder's domain when it is
                // empty; since the filter admits only the binder's domain, both give the same
                // pattern here.
                String domain = objectFromNotification.getDomain();
                if (StringUtils.isEmpty(domain)) {
                    domain = getJmxDomain();
                }
                String name = domain + ":" + key + "=" + value + "*";
                try {
                    // Each matching registration re-queries and hands every matching MBean to
                    // perObject, not only the new one. For example, after "Pool (a)" has been
                    // handled, registering "Pool (b)" passes both a and b.
                    Set<ObjectName> objectNames = mBeanServer.queryNames(new ObjectName(name), null);
                    if (!objectNames.isEmpty()) {
                        objectNames.stream().sorted(Comparator.reverseOrder())
                                .forEach(objectName -> perObject.accept(objectName, Tags.concat(tags, nameTag(objectName))));
                        // Returning here keeps the listener attached for later registrations.
                        return;
                    }
                } catch (MalformedObjectNameException ignored) {
                }

                // Reached when the query found nothing or the pattern was malformed; the listener
                // then detaches from the server and leaves notificationListeners, and a failed
                // removal is rethrown unchecked.
                try {
                    mBeanServer.removeNotificationListener(
                            MBeanServerDelegate.DELEGATE_NAME,
                            this
                    );
                    notificationListeners.remove(this);
                } catch (InstanceNotFoundException | ListenerNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        };

        // Added to the set before it is attached and kept there until it removes itself.
        notificationListeners.add(notificationListener);
        NotificationFilter notificationFilter = notification -> {
            // Only MBean registrations pass; unregistrations and all other notification types are
            // dropped before the listener runs.
            if (!MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType())) {
                return false;
            }

            ObjectName objectName = ((MBeanServerNotification) notification).getMBeanName();
            // This uses contains, which is looser than the prefix query: any "type" value
            // containing the text passes, in the fixed domain only. A name without the key fails.
            return objectName.getDomain().equals(getJmxDomain()) && objectName.getKeyProperty(key) != null
                    && objectName.getKeyProperty(key).contains(value);
        };

        // Attached to the delegate, which emits a notification for each MBean registered on or
        // unregistered from the platform server; the null handback is unused by the listener.
        try {
            mBeanServer.addNotificationListener(
                    MBeanServerDelegate.DELEGATE_NAME,
                    notificationListener,
                    notificationFilter,
                    null
            );
        } catch (InstanceNotFoundException e) {
            // Thrown only if the delegate's name is not registered on the server.
            throw new RuntimeException("Error registering MBean listener", e);
        }

    }

    /**
     * The pattern is compiled again on each call, and only the first match is used, so in a name
     * with several parenthesised parts the later ones are ignored.
     */
    private String matchDataSourceName(String canonicalName) {
        // Takes the text after the first "(" up to the next ")". For "com.melnetix.hulk:type=Pool
        // (orders)" this yields "orders".
        Pattern pattern = Pattern.compile("(?<=\\()[^\\)]+");
        Matcher matcher = pattern.matcher(canonicalName);
        return matcher.find() ? matcher.group() : null;
    }

    @Override
    protected String getJmxDomain() {
        // Fixed at com.melnetix.hulk rather than the base JMX_DOMAIN, and read by the queries, the
        // listener's fallback and the filter, so all three look in the same domain.
        return "com.melnetix.hulk";
    }
}
