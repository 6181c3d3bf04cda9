package com.melnetix.springboot.v1.x.monitor.actuator.collector;

import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Abstract Class:实际执行获取JMX指标Bean信息的对象
 */
public abstract class AbstractJmxCollector {
	public static final String MELNETIX_JMX_DOMAIN = "MelneTix";
	/**
	 * Null until first read; getJmxDomain then sets it to MelneTix, so the null checks on
	 * getJmxDomain() matter only if that method is overridden.
	 */
	protected volatile String jmxDomain;
	protected MBeanServer mBeanServer;

	/**
	 * 最大连续获取指标数
	 */
	protected final int GET_ATTRIBUTES_COUNTS = 10;

	public AbstractJmxCollector() {
		this(getMBeanServer());
	}

	/**
	 * 获取对应的指标
	 *
	 * @param key               JMX的key属性，例如：type=GlobalRequestProcessor中的type
	 * @param value             JMX的value属性，例如：type=GlobalRequestProcessor中的GlobalRequestProcessor
	 * @param jmxDataCollectApi 获取单个指标的函数式接口
	 */
	protected void collectJmxDataEventually(String key, String value, Consumer<ObjectName> jmxDataCollectApi) {
		if (getJmxDomain() != null) {
			try {
				// The trailing ,* matches MBeans with any further key properties. For example,
				// MelneTix:type=ThreadPool,* also matches MelneTix:type=ThreadPool,name=x.
				String name = getJmxDomain() + ":" + key + "=" + value + ",*";
				Set<ObjectName> objectNames = mBeanServer.queryNames(new ObjectName(name), null);
				if (objectNames.isEmpty()) {
					return;
				}
				// Reverse ObjectName order gives the callback a fixed sequence instead of the
				// set's unspecified iteration order.
				objectNames
						.stream()
						//排除连接池的monitor-context
						.filter(objectName -> !objectName.getCanonicalName().contains("_monitor-context"))
						.sorted(Comparator.reverseOrder())
						.forEach(objectName -> jmxDataCollectApi.accept(objectName));
			} catch (MalformedObjectNameException e) {
				// Raised when key or value holds characters that are not legal in an unquoted
				// ObjectName.
				throw new RuntimeException("Error registering melnetix JMX based metrics", e);
			}
		}
	}

	public static MBeanServer getMBeanServer() {
		// Prefers the first server created through MBeanServerFactory and falls back to the
		// platform server.
		List<MBeanServer> mBeanServers = MBeanServerFactory.findMBeanServer(null);
		if (!mBeanServers.isEmpty()) {
			// return the first one.
			return mBeanServers.get(0);
		}
		return ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * safe method for converting the callable's result to long! if the result is null or is not a valid long, return 0
	 */
	public long safeLong(Callable<Object> callable) {
		// A null result (NullPointerException on toString) or a non-integer such as 12.5 both give
		// 0.
		try {
			return Long.parseLong(callable.call().toString());
		} catch (Exception ignored) {
		}
		return 0L;
	}

	public String safeString(Callable<Object> callable) {
		try {
			// An exception gives an empty string, but a null result gives the text null.
			return String.valueOf(callable.call());
		} catch (Exception ignored) {

		}
		return "";
	}

	public String timeStamp2DateString(Long timeStamp) {
		// 0 is treated as no time rather than as the epoch. A new SimpleDateFormat is built on
		// each call because it is not thread-safe, and it uses the JVM default time zone.
		if (timeStamp == null || timeStamp == 0) {
			return "";
		}
		Date date = new Date(timeStamp);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}


	/**
	 * 为指标的属性获取接口设置对应的指标名称
	 * @param name 指标名称
	 * @param getValueApi 通过MBeanServer获取对应属性的API
	 * @return 含有指标名称和指标值的指标对象
	 */
	protected JmxData createJmxData(String name, Function<MBeanServer, String> getValueApi) {
		// The value is read at once, when the JmxData is built, not when it is later consumed.
		String value = getValueApi.apply(mBeanServer);
		JmxData jmxData = new JmxData();
		jmxData.setName(name);
		jmxData.setValue(value);
		return jmxData;
	}

	protected JmxData createJmxData(String name, String value) {
		JmxData jmxData = new JmxData();
		jmxData.setName(name);
		jmxData.setValue(value);
		return jmxData;
	}

	protected String getJmxDomain() {
		if (jmxDomain == null) {
			jmxDomain = MELNETIX_JMX_DOMAIN;
		}
		return jmxDomain;
	}

	public AbstractJmxCollector(MBeanServer mBeanServer) {
		this.mBeanServer = mBeanServer;
	}

}
