/*
 * Registers meters that read a servlet connector's request statistics and its thread pool
 * attributes from JMX MBeans. customMetricsRegister calls registerConnector and then
 * registerThreadPool. Each of those passes an MBean key/value pair and a callback to
 * registerMetricsEventually. That method queries mBeanServer for one matching ObjectName and hands
 * it to the callback along with the shared tags. Each meter holds a lambda that calls getAttribute
 * on that ObjectName whenever the registry reads the meter, so readings follow the live MBean.
 */
package com.melnetix.springboot.monitor.meter.binder.connector;

import com.melnetix.commons.monitor.core.instrument.FunctionCounter;
import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.Tags;
import com.melnetix.commons.monitor.core.instrument.TimeGauge;
import com.melnetix.container.Manager;
import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;
import com.melnetix.springboot.monitor.meter.binder.AbstractJmxBaseMetrics;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ConnectorAndThreadPoolMetrics extends AbstractJmxBaseMetrics
{

	/**
	 * Logs a warning when a query finds no MBean, in which case that group of meters is skipped.
	 */
	private static final Log log = LogFactory.getLog(ConnectorAndThreadPoolMetrics.class);
	private Manager manager;

	public ConnectorAndThreadPoolMetrics(Iterable<Tag> tags)
	{
		super(tags);
	}

	/**
	 * The manager is only stored here; the one-argument constructor leaves it null.
	 */
	public ConnectorAndThreadPoolMetrics(Manager manager, Iterable<Tag> tags)
	{
		super(tags);
		this.manager = manager;
	}

	@Override
	protected void customMetricsRegister(MeterRegistry registry)
	{

		// The two groups are independent: if one finds no MBean it only logs, and the other is
		// still registered.
		registerConnector(registry);

		registerThreadPool(registry);

	}

	// With several matching MBeans, the one whose name contains "upgrade" is used
	@Override
	protected void registerMetricsEventually(String key, String value, BiConsumer<ObjectName, Iterable<Tag>> perObject)
	{
		// With a null JMX domain nothing is queried, registered or logged.
		if (getJmxDomain() != null)
		{
			try
			{
				// For a domain D with key "type" and value "ThreadPool", the pattern is
				// "D:type=ThreadPool,*"; the trailing wildcard lets the name carry any further key
				// properties.
				String name = getJmxDomain() + ":" + key + "=" + value + ",*";
				// A null query expression applies no filter beyond the name pattern.
				Set<ObjectName> objectNames = mBeanServer.queryNames(new ObjectName(name), null);
				ObjectName destObjectName = null;
				// If several MBeans match and none contains "upgrade", the first in ObjectName
				// order is chosen. If several contain it, the last one in the set's iteration
				// order wins.
				if (objectNames.size() > 1)
				{
					for (ObjectName o : objectNames)
					{
						if (o.getCanonicalName().contains("upgrade"))
						{
							destObjectName = o;
						}
					}
					if (destObjectName == null)
					{
						// ObjectName is Comparable, so sorted() uses its natural ordering; get()
						// cannot fail because this branch has more than one element.
						destObjectName = objectNames.stream().sorted().findFirst().get();
					}
				}
				else if (objectNames.size() == 1)
				{
					destObjectName = objectNames.stream().findFirst().get();
				}
				else
				{
					destObjectName = null;
				}
				if (destObjectName != null)
				{
					// Every meter in the callback gets the base tags plus a tag derived from the
					// chosen ObjectName.
					perObject.accept(destObjectName, Tags.concat(tags, nameTag(destObjectName)));
				}
				else
				{
					log.warn("Error registering  [" + name + "] error,notfound objectName in JMX."
							+ "If you want to enable surveillance,you have to set server.melnetix.mbeanregistry.enabled=true");
				}
			}
			catch (MalformedObjectNameException e)
			{
				// A pattern that is not a valid ObjectName, such as one whose value holds
				// characters not allowed there, becomes an unchecked exception that stops the
				// whole registration.
				throw new RuntimeException("Error registering melnetix JMX based metrics", e);
			}
		}
	}

	private void registerConnector(MeterRegistry registry)
	{
		// Uses counters for the cumulative bytesSent, bytesReceived, errorCount and requestCount
		// attributes, and time gauges for processingTime and maxTime.
		registerMetricsEventually("type", "GlobalRequestProcessor", (name, allTags) ->
		{
			FunctionCounter.builder("melnetix.global.request.sent",
					mBeanServer,
					s -> safeDouble(() -> s.getAttribute(name, "bytesSent")))
					.tags(allTags)
					.description("总计发送数据(bytes)").baseUnit("bytes")
					.register(registry);
			FunctionCounter
					.builder("melnetix.global.request.received",
							mBeanServer,
							s -> safeDouble(() -> s.getAttribute(name, "bytesReceived")))
					.tags(allTags)
					.description("总计接收数据(bytes)")
					.baseUnit("bytes")
					.register(registry);
			FunctionCounter
					.builder("melnetix.global.request.errorCount",
							mBeanServer,
							s -> safeDouble(() -> s.getAttribute(name, "errorCount")))
					.description("请求错误数")
					.tags(allTags)
					.register(registry);
			FunctionCounter
					.builder("melnetix.global.request.requestCount",
							mBeanServer,
							s -> safeDouble(() -> s.getAttribute(name, "requestCount")))
					.description("请求数")
					.tags(allTags)
					.register(registry);
			// The MILLISECONDS argument declares the raw attribute value to be in milliseconds, so
			// the registry can convert it to its own base time unit.
			TimeGauge
					.builder("melnetix.global.request.processingTime",
							mBeanServer,
							TimeUnit.MILLISECONDS,
							s -> safeDouble(() -> s.getAttribute(name, "processingTime")))
					.description("请求时间")
					.tags(allTags)
					.register(registry);
			TimeGauge
					.builder("melnetix.global.request.maxTime",
							mBeanServer,
							TimeUnit.MILLISECONDS,
							s -> safeDouble(() -> s.getAttribute(name, "maxTime")))
					.description("最长处理时间")
					.tags(allTags)
					.register(registry);
		});
	}

	private void registerThreadPool(MeterRegistry registry)
	{
		// Every thread pool attribute here is exposed as a plain gauge, because these values can
		// rise and fall.
		registerMetricsEventually("type","ThreadPool", (name, allTags) ->
		{
			Gauge.builder("melnetix.threads.maxThreads",
					mBeanServer,
					s -> safeDouble(() -> s.getAttribute(name, "maxThreads")))
					.tags(allTags)
					.description("最大线程数")
					.baseUnit("threads")
					.register(registry);
			Gauge.builder("melnetix.threads.currentThreadsBusy",
					mBeanServer,
					s -> safeDouble(() -> s.getAttribute(name, "currentThreadsBusy")))
					.tags(allTags)
					.description("正在使用线程数")
					.baseUnit("threads")
					.register(registry);
			Gauge.builder("melnetix.threads.currentThreadCount",
					mBeanServer,
					s -> safeDouble(() -> s.getAttribute(name, "currentThreadCount")))
					.tags(allTags)
					.description("线程池中线程数")
					.baseUnit("threads")
					.register(registry);
			Gauge.builder("melnetix.threads.acceptCount",
					mBeanServer,
					s -> safeDouble(() -> s.getAttribute(name, "acceptCount")))
					.tags(allTags)
					.description("最大队列长度")
					.baseUnit("threads")
					.register(registry);
			Gauge.builder("melnetix.threads.connectionCount",
					mBeanServer,
					s -> safeDouble(() -> s.getAttribute(name, "connectionCount")))
					.tags(allTags)
					.description("当前连接数")
					.baseUnit("threads")
					.register(registry);
			Gauge.builder("melnetix.threads.minSpareThreads",
					mBeanServer,
					s -> safeDouble(() -> s.getAttribute(name, "minSpareThreads")))
					.tags(allTags)
					.description("最小线程数")
					.baseUnit("threads")
					.register(registry);

		});
	}
}
