/*
 * Mutable RemoteFilter implementation. It starts disabled with a deny status of 403, and every
 * other value is null until set through a setter or the full constructor.
 */
package com.melnetix.springboot.autoconfigure.web.properties;

public class RemoteFilterConfigBean implements RemoteFilter {

	private boolean enabled = false;
	
	/**
	 * Protected, so subclasses in this package or elsewhere can read or assign these values
	 * directly, bypassing the setters.
	 */
	protected String allowAddr;

	protected String denyAddr;
	
	protected String allowHost;

	protected String denyHost;
	
	/**
	 * Default of 403 applies only to the no-arg constructor; the full constructor overwrites it,
	 * even with null.
	 */
	private Integer denyStatus = 403;
	
	protected String filterHostType;
	
	protected String filterAddrType;
	
	public RemoteFilterConfigBean() {
	}
	
	/**
	 * Sets every value except enabled, so an instance built here still reports isEnabled() false
	 * until setEnabled(true) is called.
	 */
	public RemoteFilterConfigBean(String allowAddr,
			String denyAddr,
			String allowHost,
			String denyHost,
			Integer denyStatus,
			String filterHostType,
			String filterAddrType) {
		super();
		this.allowAddr = allowAddr;
		this.denyAddr = denyAddr;
		this.allowHost = allowHost;
		this.denyHost = denyHost;
		this.denyStatus = denyStatus;
		this.filterHostType = filterHostType;
		this.filterAddrType = filterAddrType;
	}

	@Override
	public boolean isEnabled(){
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String getAllowAddr() {
		return allowAddr;
	}

	public void setAllowAddr(String allowAddr) {
		this.allowAddr = allowAddr;
	}

	@Override
	public String getDenyAddr() {
		return denyAddr;
	}

	public void setDenyAddr(String denyAddr) {
		this.denyAddr = denyAddr;
	}

	@Override
	public String getAllowHost() {
		return allowHost;
	}

	public void setAllowHost(String allowHost) {
		this.allowHost = allowHost;
	}

	@Override
	public String getDenyHost() {
		return denyHost;
	}

	public void setDenyHost(String denyHost) {
		this.denyHost = denyHost;
	}

	@Override
	public Integer getDenyStatus() {
		return denyStatus;
	}

	public void setDenyStatus(Integer denyStatus) {
		this.denyStatus = denyStatus;
	}

	@Override
	public String getFilterHostType() {
		return filterHostType;
	}

	public void setFilterHostType(String filterHostType) {
		this.filterHostType = filterHostType;
	}

	@Override
	public String getFilterAddrType() {
		return filterAddrType;
	}

	public void setFilterAddrType(String filterAddrType) {
		this.filterAddrType = filterAddrType;
	}
}
