/*
 * Reports connection pool state and pool configuration as melnetix.datasource name and value
 * pairs. collect fills one list, first with eleven state attributes from MBeans of type "Pool ("
 * and then with eight settings from MBeans of type PoolConfig. Each entry's value comes from the
 * MBean attribute named in its lambda, wrapped in safeString so a failed read does not stop the
 * rest. If a query finds nothing, its group adds no entries.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.datasource;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 数据源连接池指标数据收集
 */
@Component
public class DataSourceMetrics extends AbstractDataSourceCollector implements JmxDataCollector {

	/**
	 * State entries always come before configuration entries because of the order of the two
	 * calls.
	 */
	@Override
	public List<JmxData> collect() {
		List<JmxData> mergeResult = new ArrayList<>();
		collectPoolJmxData(mergeResult);
		collectPoolConfigJmxData(mergeResult);
		return mergeResult;
	}

	/**
	 * 连接池状态信息
	 */
	private List<JmxData> collectPoolJmxData(List<JmxData> poolJmxDataList) {
		// The value is "Pool (" exactly, space and bracket included, so the type property of an
		// MBean must match that text. If the lambda runs for more than one pool, each run appends
		// another block of eleven entries with the same metric names and nothing that tells the
		// pools apart.
		collectJmxDataEventually("type", "Pool (", (name) -> {
			poolJmxDataList.add(createJmxData("melnetix.datasource.activeConnections",
					action -> safeString(() -> action.getAttribute(name, "ActiveConnections"))));
			poolJmxDataList.add(createJmxData("melnetix.datasource.totalConnections",
					action -> safeString(() -> action.getAttribute(name, "TotalConnections"))));
			poolJmxDataList.add(createJmxData("melnetix.datasource.threads.threadsAwaitingConnection",
					action -> safeString(() -> action.getAttribute(name, "ThreadsAwaitingConnection"))));
			poolJmxDataList.add(createJmxData("melnetix.datasource.idle.Connections",
					action -> safeString(() -> action.getAttribute(name, "IdleConnections"))));

			poolJmxDataList.add(createJmxData("melnetix.datasource.leakCount",
					action -> safeString(() -> action.getAttribute(name, "LeakCount"))));

			poolJmxDataList.add(createJmxData("melnetix.datasource.accumlateleakCount",
					action -> safeString(() -> action.getAttribute(name, "AccumlateleakCount"))));
			poolJmxDataList.add(createJmxData("melnetix.datasource.createCount",
					action -> safeString(() -> action.getAttribute(name, "CreateCount"))));
			poolJmxDataList.add(createJmxData("melnetix.datasource.maxUseCount",
					action -> safeString(() -> action.getAttribute(name, "MaxUseCount"))));
			poolJmxDataList.add(createJmxData("melnetix.datasource.awaitingConnectionFailureCount",
					action -> safeString(() -> action.getAttribute(name, "AwaitingConnectionFailureCount"))));
			poolJmxDataList.add(createJmxData("melnetix.datasource.awaitingConnectionHighCount",
					action -> safeString(() -> action.getAttribute(name, "AwaitingConnectionHighCount"))));
			poolJmxDataList.add(createJmxData("melnetix.datasource.connectionUsedPercent",
					action -> safeString(() -> action.getAttribute(name, "ConnectionUsedPercent"))));
		});
		return poolJmxDataList;
	}

	/**
	 * 连接池配置信息
	 */
	private List<JmxData> collectPoolConfigJmxData(List<JmxData> poolConfigJmxDataList) {
		// Each run of this lambda appends eight entries, in the order written here.
		collectJmxDataEventually("type", "PoolConfig", (name) -> {
			poolConfigJmxDataList.add(createJmxData("melnetix.datasource.connectionTimeout",
					action -> safeString(() -> action.getAttribute(name, "ConnectionTimeout"))));
			poolConfigJmxDataList.add(createJmxData("melnetix.datasource.maximumPoolSize",
					action -> safeString(() -> action.getAttribute(name, "MaximumPoolSize"))));
			poolConfigJmxDataList.add(createJmxData("melnetix.datasource.minimumIdle",
					action -> safeString(() -> action.getAttribute(name, "MinimumIdle"))));
			poolConfigJmxDataList.add(createJmxData("melnetix.datasource.idleTimeout",
					action -> safeString(() -> action.getAttribute(name, "IdleTimeout"))));
			// The reported name removeAbandonedTime differs from the attribute it reads,
			// LeakDetectionThreshold, so renaming either side changes what consumers see.
			poolConfigJmxDataList.add(createJmxData("melnetix.datasource.removeAbandonedTime",
					action -> safeString(() -> action.getAttribute(name, "LeakDetectionThreshold"))));
			poolConfigJmxDataList.add(createJmxData("melnetix.datasource.maxLifetime",
					action -> safeString(() -> action.getAttribute(name, "MaxLifetime"))));
			// Unlike the numeric entries, PoolName gives text, which safeString passes on
			// unchanged as the value.
			poolConfigJmxDataList.add(createJmxData("melnetix.datasource.poolName",
					action -> safeString(() -> action.getAttribute(name, "PoolName"))));
			poolConfigJmxDataList.add(createJmxData("melnetix.datasource.validationTimeout",
					action -> safeString(() -> action.getAttribute(name, "ValidationTimeout"))));
		});
		return poolConfigJmxDataList;
	}

}
