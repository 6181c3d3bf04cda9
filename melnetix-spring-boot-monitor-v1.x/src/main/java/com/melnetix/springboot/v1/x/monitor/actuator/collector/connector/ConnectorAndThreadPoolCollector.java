/*
 * Gathers web connector traffic counters and thread pool figures from JMX into one list of name
 * and value pairs. collect fills a shared list first from the GlobalRequestProcessor MBean and
 * then from the ThreadPool MBean, so connector entries always come before thread pool entries. The
 * overridden query picks at most one MBean per type, so each group adds six entries or none, and
 * the list holds 0, 6 or 12. Each value is read at once through createJmxData and safeString, so a
 * failed attribute read yields "" and a null attribute yields "null".
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.connector;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.stereotype.Component;

/**
 * 获取连接器和线程池指标数据
 */
@Component
public class ConnectorAndThreadPoolCollector extends AbstractJmxCollector implements JmxDataCollector {

	/**
	 * Both helpers append to the same list and the order of the two calls fixes the order of the
	 * output.
	 */
	@Override
	public List<JmxData> collect() {
		List<JmxData> mergeResult = new ArrayList<>();
		collectConnectorJmxData(mergeResult);
		collectThreadPoolJmxData(mergeResult);
		return mergeResult;
	}


	/**
	 * Unlike the base version, which calls the consumer for every match, this calls perObject at
	 * most once, for a single chosen MBean.
	 */
	@Override
	protected void collectJmxDataEventually(String key, String value, Consumer<ObjectName> perObject) {
		if (getJmxDomain() != null) {
			try {
				// With the default domain and type ThreadPool this builds
				// MelneTix:type=ThreadPool,* as the query pattern.
				String name = getJmxDomain() + ":" + key + "=" + value + ",*";
				Set<ObjectName> objectNames = mBeanServer.queryNames(new ObjectName(name), null);
				ObjectName destObjectName = null;
				// With several matches, the last name in set iteration order that contains
				// upgrade, in any letter case, wins. If none contains it, the first name in
				// ObjectName order is used.
				if (objectNames.size() > 1) {
					// 多个对象时取名称中含有upgrade的那个
					for (ObjectName o : objectNames) {
						// Lower-casing first lets names such as Upgrade or UPGRADE match as well.
						if (o.getCanonicalName().toLowerCase().contains("upgrade")) {
							destObjectName = o;
						}
					}
					if (destObjectName == null) {
						// Sorting uses the natural ordering of ObjectName, so the choice does not
						// depend on the set's iteration order.
						destObjectName = objectNames.stream().sorted().findFirst().get();
					}
				} else if (objectNames.size() == 1) {
					destObjectName = objectNames.stream().findFirst().get();
				} else {
					destObjectName = null;
				}
				// No match (the MBean registry is off) collects nothing, as in the base version.
				if (destObjectName == null) {
					return;
				}
				perObject.accept(destObjectName);
			} catch (MalformedObjectNameException e) {
				throw new RuntimeException("Error registering melnetix JMX based metrics", e);
			}
		}

	}

	/**
	 * 连接器指标数据统计
	 */
	private List<JmxData> collectConnectorJmxData(List<JmxData> connectorJmxDataList) {
		// name is the one MBean chosen above; every attribute below is read from it when its entry
		// is created.
		collectJmxDataEventually("type", "GlobalRequestProcessor", (name) -> {
			connectorJmxDataList.add(this.createJmxData("melnetix.global.request.sent",
					action -> safeString(() -> action.getAttribute(name, "bytesSent"))));
			connectorJmxDataList.add(this.createJmxData("melnetix.global.request.received",
					action -> safeString(() -> action.getAttribute(name, "bytesReceived"))));
			connectorJmxDataList.add(this.createJmxData("melnetix.global.request.errorCount",
					action -> safeString(() -> action.getAttribute(name, "errorCount"))));
			connectorJmxDataList.add(this.createJmxData("melnetix.global.request.requestCount",
					action -> safeString(() -> action.getAttribute(name, "requestCount"))));
			connectorJmxDataList.add(this.createJmxData("melnetix.global.request.processingTime",
					action -> safeString(() -> action.getAttribute(name, "processingTime"))));
			connectorJmxDataList.add(this.createJmxData("melnetix.global.request.maxTime",
					action -> safeString(() -> action.getAttribute(name, "maxTime"))));
		});
		return connectorJmxDataList;
	}

	/**
	 * 线程池指标数据统计
	 */
	private List<JmxData> collectThreadPoolJmxData(List<JmxData> threadPoolJmxDataList) {
		// Runs only after the connector block, so these six entries follow the connector ones in
		// the merged list.
		collectJmxDataEventually("type", "ThreadPool", name -> {
			threadPoolJmxDataList.add(this.createJmxData("melnetix.threads.maxThreads",
					action -> safeString(() -> action.getAttribute(name, "maxThreads"))));
			threadPoolJmxDataList.add(this.createJmxData("melnetix.threads.currentThreadsBusy",
					action -> safeString(() -> action.getAttribute(name, "currentThreadsBusy"))));
			threadPoolJmxDataList.add(this.createJmxData("melnetix.threads.currentThreadCount",
					action -> safeString(() -> action.getAttribute(name, "currentThreadCount"))));
			threadPoolJmxDataList.add(this.createJmxData("melnetix.threads.acceptCount",
					action -> safeString(() -> action.getAttribute(name, "acceptCount"))));
			threadPoolJmxDataList.add(this.createJmxData("melnetix.threads.connectionCount",
					action -> safeString(() -> action.getAttribute(name, "connectionCount"))));
			threadPoolJmxDataList.add(this.createJmxData("melnetix.threads.minSpareThreads",
					action -> safeString(() -> action.getAttribute(name, "minSpareThreads"))));
		});
		return threadPoolJmxDataList;
	}

}
