/*
 * Read-only contract for remote filtering: an enabled flag, allow and deny values for addresses
 * and hosts, the status used on denial, and two filter-type strings.
 */
package com.melnetix.springboot.autoconfigure.web.properties;

public interface RemoteFilter {
	
	boolean isEnabled();
	
	String getAllowAddr();
	
	String getDenyAddr();
	
	String getAllowHost();
	
	String getDenyHost();
	
	Integer getDenyStatus();
	
	String getFilterHostType();
	
	String getFilterAddrType();

}
