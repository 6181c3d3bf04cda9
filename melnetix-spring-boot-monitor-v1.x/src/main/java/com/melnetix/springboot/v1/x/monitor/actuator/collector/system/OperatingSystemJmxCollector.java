/*
 * Reports the OS architecture, name and version, plus system and process CPU load as percentages.
 * The CPU load getters are found by reflection on a vendor OperatingSystemMXBean interface, chosen
 * once when the instance is built. If no interface loads, or the bean is not of that type, the
 * method fields stay null and the CPU entries are left out. On Linux the name comes from
 * /etc/os-release through LinuxOperatingSystem.
 */
package com.melnetix.springboot.v1.x.monitor.actuator.collector.system;

import com.melnetix.springboot.v1.x.monitor.actuator.collector.AbstractJmxCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.collector.JmxDataCollector;
import com.melnetix.springboot.v1.x.monitor.actuator.entity.JmxData;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class OperatingSystemJmxCollector extends AbstractJmxCollector implements JmxDataCollector {

	/**
	 * 候选的OperatingSystemMXBean实现类名
	 */
	private static final List<String> OPERATING_SYSTEM_BEAN_CLASS_NAMES = Arrays.asList(
			"com.ibm.lang.management.OperatingSystemMXBean",
			"com.sun.management.OperatingSystemMXBean");

	/** The {@link OperatingSystemMXBean} instance. */
	private final OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();
	
	/** The actual {@link Class} to use/call methods on. */
	private final Class<?> operatingSystemBeanClass = getFirstClassFound(OPERATING_SYSTEM_BEAN_CLASS_NAMES);

	// Method to call with reflection.
	private final Method /* System load */ systemCpuUsage = detectMethod("getSystemCpuLoad");
	private final Method /* App load */ processCpuUsage = detectMethod("getProcessCpuLoad");
	private final Method /* System CPU count */ systemCpuCount = detectMethod("getSystemCpuCount");
	
	
	@Override
	public List<JmxData> collect() {
		List<JmxData> jmxDataList = new ArrayList<>();

		// 采集系统相关数据
		collectSystemJmxData(jmxDataList);

		return jmxDataList;
	}
	
	/**
	 * 采集系统信息
	 * 
	 * @param jmxDataList 数据列表
	 */
	public void collectSystemJmxData(List<JmxData> jmxDataList) {
		
		jmxDataList.add(createJmxData("system.arch", operatingSystemBean.getArch()));
		jmxDataList.add(createJmxData("system.name", getOSName()));
		jmxDataList.add(createJmxData("system.version", operatingSystemBean.getVersion()));

		// system.cpu.count is added only when the system load method was found, though its value
		// comes from Runtime.availableProcessors and not from the bean.
		if (systemCpuUsage != null) {
			jmxDataList.add(createJmxData("system.cpu.count", String.valueOf(Runtime.getRuntime().availableProcessors())));
			jmxDataList.add(createJmxData("system.cpu.useage", String.valueOf(invokeSystemPercentage(systemCpuUsage))));
		}

		if (processCpuUsage != null) {
			jmxDataList.add(createJmxData("process.cpu.usage", String.valueOf(invokeSystemPercentage(processCpuUsage))));
		}
	}

	
	/**
	 * 获取操作系统的详细信息
	 */
	private String getOSName() {
		// On Linux a new LinuxOperatingSystem re-reads /etc/os-release on every collect; an
		// IOException falls back to the bean's name.
		switch (OSUtil.getOS()) {
		case LINUX:
			try {
				return new LinuxOperatingSystem().getOSName();
			} catch (IOException e) {
				return operatingSystemBean.getName();
			}
		default:
			return operatingSystemBean.getName();
		}
	}
	
	/**
	 * 转换比率
	 */
	private double invokeSystemPercentage(Method method) {
		// A NaN or negative reading becomes 0, and the fraction is then scaled to a percentage
		// rounded half up to one decimal, so 0.4567 gives 45.7 and -1.0 gives 0.0.
		double percent = invoke(method);
		if (Double.isNaN(percent) || percent < 0) {
			percent = 0;
		}
		BigDecimal percentBigDecimal = new BigDecimal(percent * 100.0);
		percentBigDecimal = percentBigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
		return percentBigDecimal.doubleValue();
	}
	
	
	/**
	 * 反射调用方法
	 */
	private double invoke(Method method) {
		try {
			// A null method or any caught failure yields NaN, which invokeSystemPercentage turns
			// into 0.
			return method != null ? (Double)method.invoke(operatingSystemBean) : Double.NaN;
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException exception) {
			return Double.NaN;
		}
	}
	

	/**
	 * 查找相应的实例方法
	 */
	private Method detectMethod(String name) {
		Objects.requireNonNull(name);
		
		if (operatingSystemBeanClass == null) {
			return null;
		}
		try {
			// The cast only tests that the bean implements the found interface; a failed cast or a
			// missing method both leave the method null.
			operatingSystemBeanClass.cast(operatingSystemBean);
			return operatingSystemBeanClass.getDeclaredMethod(name);
		} catch (ClassCastException | NoSuchMethodException | SecurityException exception) {
			return null;
		}
	}
	
	/**
	 * 查找第一个实例
	 */
	private Class<?> getFirstClassFound(List<String> classNames) {
		for (String className : classNames) {
			try {
				// Names are tried in list order and the first class that loads is used; if none
				// loads, the result is null.
				return Class.forName(className);
			} catch (ClassNotFoundException ignored) {
			}
		}
		return null;
	}
}
