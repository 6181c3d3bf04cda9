/*
 * Publishes gauges for each session-manager MBean that the registration helper matches on the key
 * type=Manager. For every matched object name, the callback registers ten gauges with the tag set
 * passed in alongside that name. Nine of them read one numeric attribute of that MBean through
 * safeDouble each time the gauge is sampled, so they follow the live value. The pathname gauge
 * works differently: it holds a fixed value and carries the attribute as a tag.
 */
package com.melnetix.springboot.monitor.meter.binder.manager;

import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics;

import static com.melnetix.springboot.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

public class SessionManagerMetrics extends AbstractJmxBaseMetrics {

    public SessionManagerMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        // The lambda runs once for each matched ObjectName, so a server with several managers gets
        // one full set of gauges per manager, kept apart by the tags in allTag. Each value
        // function ignores its state argument s and queries mBeanServer directly with the captured
        // objectName.
        registerMetricsEventually("type", "Manager",
            (objectName, allTag) -> {
                Gauge.builder("melnetix.manager.expired.sessions", mBeanServer,
                                s -> safeDouble(() ->
                                        mBeanServer.getAttribute(objectName, "expiredSessions")))
                                .tags(allTag)
                                .description("过期的会话数")
                                .register(registry);

                // Per the descriptions, maxActive is the peak of active sessions actually seen,
                // while maxActiveSessions below is the configured limit. Keep the two gauge names
                // distinct.
                Gauge.builder("melnetix.manager.max.active", mBeanServer,
                                s -> safeDouble(() ->
                                        mBeanServer.getAttribute(objectName, "maxActive")))
                                .tags(allTag)
                                .description("活跃会话数峰值")
                                .register(registry);

                Gauge.builder("melnetix.manager.max.active.sessions", mBeanServer,
                                s -> safeDouble(() ->
                                        mBeanServer.getAttribute(objectName, "maxActiveSessions")))
                                .tags(allTag)
                                .description("限制的最大活跃会话数")
                                .register(registry);

                Gauge.builder("melnetix.manager.rejected.sessions", mBeanServer,
                                s -> safeDouble(() ->
                                        mBeanServer.getAttribute(objectName, "rejectedSessions")))
                                .tags(allTag)
                                .description("拒绝的会话数")
                                .register(registry);

                // The gauge value is always NON_METRICS_VALUE, and the pathname string is fetched
                // once, when the gauge is registered. A pathname that changes afterwards is not
                // reflected. The useful information lives only in the melnetix.manager.pathname
                // tag.
                Gauge.builder("melnetix.manager.path.name", mBeanServer, s -> NON_METRICS_VALUE)
                        .tags(allTag)
                        .tags("melnetix.manager.pathname", safeString(() ->
                                mBeanServer.getAttribute(objectName, "pathname")))
                        .description("会话保存文件")
                        .register(registry);

                Gauge.builder("melnetix.manager.session.counter", mBeanServer,
                                s -> safeDouble(() ->
                                        mBeanServer.getAttribute(objectName, "sessionCounter")))
                                .tags(allTag)
                                .description("创建过的所有会话数")
                                .register(registry);

                // Reported in seconds according to the description, as is the average alive time
                // below, which covers only sessions that have already expired.
                Gauge.builder("melnetix.manager.session.maxAliveTime", mBeanServer,
                                s -> safeDouble(() ->
                                        mBeanServer.getAttribute(objectName, "sessionMaxAliveTime")))
                                .tags(allTag)
                                .description("最大会话存活时长(秒)")
                                .register(registry);

                Gauge.builder("melnetix.manager.session.averageAliveTime", mBeanServer,
                                s -> safeDouble(() ->
                                        mBeanServer.getAttribute(objectName, "sessionAverageAliveTime")))
                                .tags(allTag)
                                .description("失效会话平均存活时长(秒)")
                                .register(registry);

                Gauge.builder("melnetix.manager.session.createRate", mBeanServer,
                                s -> safeDouble(() ->
                                        mBeanServer.getAttribute(objectName, "sessionCreateRate")))
                                .tags(allTag)
                                .description("会话创建率")
                                .register(registry);

                // The description here repeats the attribute name rather than describing it like
                // the other gauges.
                Gauge.builder("melnetix.manager.session.expireRate", mBeanServer,
                                s -> safeDouble(() ->
                                        mBeanServer.getAttribute(objectName, "sessionExpireRate")))
                                .tags(allTag)
                                .description("sessionExpireRate")
                                .register(registry);
            }
        );
    }
}
