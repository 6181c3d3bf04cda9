/*
 * Holds the settings bound from the "management.monitor" prefix, which Spring Boot fills in
 * through the setters. Most nested Binder objects carry a single enable flag that defaults to
 * true, so every binder is on unless configured off. Export carries an enable flag and a path for
 * the Prometheus output. Defaults are: the global registry is used, the slow request threshold is
 * 5000, the clear period is 600000, the clear switch is off, and Prometheus export is enabled with
 * no path. The enable and tags maps start empty, while keysMap starts null.
 */
package com.melnetix.springboot.v1.x.monitor.meter.autoconfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * With relaxed binding, a key such as management.monitor.jvm-thread.enable=false reaches jvmThread
 * through getJvmThread and sets its flag.
 */
@ConfigurationProperties("management.monitor")
public class MonitorProperties {

	private boolean useGlobalRegistry = true;
	/**
	 * Per-key Boolean flags; the map is empty until configured, so a lookup of an unset key
	 * returns null rather than false.
	 */
	private Map<String, Boolean> enable = new HashMap<>();
	/**
	 * A LinkedHashMap keeps the tags in the order they were configured; setTags replaces the map
	 * with whatever map the binder supplies.
	 */
	private Map<String, String> tags = new LinkedHashMap<>();
	private double slowRequestTime = 5000;
	/**
	 * 10 * 60 * 1000 is evaluated in int arithmetic as 600000, well within range, and then widened
	 * to long.
	 */
	private long clearSlowRequestPeriod = 10 * 60 * 1000;
	private boolean clearSlowRequestSwitch = false;
	/**
	 * Null unless configured.
	 */
	private String type;
	/**
	 * Enabled by default, but with a null path until one is set.
	 */
	private Export prometheus = new Export(true, null);
	private Binder memory = new Binder();
	private Binder jvmMemoryPool = new Binder();
	private Binder garbageCollector = new Binder();

	private Binder jvmThread = new Binder();
	private Binder compilation = new Binder();
	private Binder classLoading = new Binder();
	private Binder runtime = new Binder();
	private Binder operatingSystem = new Binder();
	private Binder twServer = new Binder();
	private Binder connectorAndThreadPool = new Binder();
	private Binder dataSource = new Binder();
	private Binder transactionManager = new Binder();
	private Binder jca = new Binder();
	private Binder webModule = new Binder();
	private Binder sessionManager = new Binder();
	private Binder loader = new Binder();
	private Binder resourceCache = new Binder();
	private Binder request = new Binder();
	private Binder process = new Binder();
	private Binder upTime = new Binder();
	private Binder fileDescriptor = new Binder();

	public Binder getProcess() {
		return process;
	}

	public void setProcess(Binder process) {
		this.process = process;
	}

	public Binder getUpTime() {
		return upTime;
	}

	public void setUpTime(Binder upTime) {
		this.upTime = upTime;
	}

	public Binder getFileDescriptor() {
		return fileDescriptor;
	}

	public void setFileDescriptor(Binder fileDescriptor) {
		this.fileDescriptor = fileDescriptor;
	}

	public boolean isUseGlobalRegistry() {
		return useGlobalRegistry;
	}

	public void setUseGlobalRegistry(boolean useGlobalRegistry) {
		this.useGlobalRegistry = useGlobalRegistry;
	}

	public Map<String, Boolean> getEnable() {
		return enable;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public Binder getMemory() {
		return memory;
	}

	public void setMemory(Binder memory) {
		this.memory = memory;
	}

	public Binder getJvmMemoryPool() {
		return jvmMemoryPool;
	}

	public void setJvmMemoryPool(Binder jvmMemoryPool) {
		this.jvmMemoryPool = jvmMemoryPool;
	}

	public Binder getGarbageCollector() {
		return garbageCollector;
	}

	public void setGarbageCollector(Binder garbageCollector) {
		this.garbageCollector = garbageCollector;
	}

	public Binder getJvmThread() {
		return jvmThread;
	}

	public void setJvmThread(Binder jvmThread) {
		this.jvmThread = jvmThread;
	}

	public Binder getCompilation() {
		return compilation;
	}

	public void setCompilation(Binder compilation) {
		this.compilation = compilation;
	}

	public Binder getClassLoading() {
		return classLoading;
	}

	public void setClassLoading(Binder classLoading) {
		this.classLoading = classLoading;
	}

	public Binder getRuntime() {
		return runtime;
	}

	public void setRuntime(Binder runtime) {
		this.runtime = runtime;
	}

	public Binder getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(Binder operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public Binder getTwServer() {
		return twServer;
	}

	public void setTwServer(Binder twServer) {
		this.twServer = twServer;
	}

	public Binder getConnectorAndThreadPool() {
		return connectorAndThreadPool;
	}

	public void setConnectorAndThreadPool(Binder connectorAndThreadPool) {
		this.connectorAndThreadPool = connectorAndThreadPool;
	}

	public Binder getDataSource() {
		return dataSource;
	}

	public void setDataSource(Binder dataSource) {
		this.dataSource = dataSource;
	}

	public Binder getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(Binder transactionManager) {
		this.transactionManager = transactionManager;
	}

	public Binder getJca() {
		return jca;
	}

	public void setJca(Binder jca) {
		this.jca = jca;
	}

	public Binder getWebModule() {
		return webModule;
	}

	public void setWebModule(Binder webModule) {
		this.webModule = webModule;
	}

	public Binder getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(Binder sessionManager) {
		this.sessionManager = sessionManager;
	}

	public Binder getLoader() {
		return loader;
	}

	public void setLoader(Binder loader) {
		this.loader = loader;
	}

	public Binder getResourceCache() {
		return resourceCache;
	}

	public void setResourceCache(Binder resourceCache) {
		this.resourceCache = resourceCache;
	}

	public Binder getRequest() {
		return request;
	}

	public void setRequest(Binder request) {
		this.request = request;
	}

	public Export getPrometheus() {
		return prometheus;
	}

	public void setPrometheus(Export prometheus) {
		this.prometheus = prometheus;
	}

	public double getSlowRequestTime() {
		return slowRequestTime;
	}

	public void setSlowRequestTime(double slowRequestTime) {
		this.slowRequestTime = slowRequestTime;
	}

	public void setEnable(Map<String, Boolean> enable) {
		this.enable = enable;
	}

	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Any Binder created without an argument, including each default field above, starts enabled.
	 */
	public static class Binder {

		public Binder() {
		}

		/**
		 * The field initializer runs before this body, so Binder(false) ends up false and
		 * Binder(true) stays true.
		 */
		public Binder(boolean enable) {
			this.enable = enable;
		}

		private boolean enable = true;

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}
	}

	/**
	 * Has only a two-argument constructor; the instance created by the prometheus field
	 * initializer supplies its defaults.
	 */
	public static class Export {

		private boolean enable;
		private String path;

		public Export(boolean enable, String path) {
			super();
			this.enable = enable;
			this.path = path;
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

	}

	/**
	 * Unlike enable and tags, this map has no initializer and stays null until setKeysMap is
	 * called.
	 */
	private Map<String, String> keysMap;

	public void setKeysMap(Map<String, String> keysMap) {
		this.keysMap = keysMap;
	}

	public Map<String, String> getKeysMap() {
		return keysMap;
	}

	public long getClearSlowRequestPeriod() {
		return clearSlowRequestPeriod;
	}

	public void setClearSlowRequestPeriod(long clearSlowRequestPeriod) {
		this.clearSlowRequestPeriod = clearSlowRequestPeriod;
	}

	public boolean isClearSlowRequestSwitch() {
		return clearSlowRequestSwitch;
	}

	public void setClearSlowRequestSwitch(boolean clearSlowRequestSwitch) {
		this.clearSlowRequestSwitch = clearSlowRequestSwitch;
	}
}
