/*
 * Read-only contract for CORS settings: two flags, plus string values for origins, methods,
 * request and exposed headers, preflight max age and URL patterns.
 */
package com.melnetix.springboot.autoconfigure.web.properties;

public interface CorsFilter {
	
	boolean isEnabled();
	
	boolean isSupportCredentials();
	
	String getAllowedOrigins();
	
	String getAllowedMethods();
	
	String getAllowedHeaders();
	
	String getExposedHeaders();
	
	String getPreflightMaxAge();
	
	String getUrlPatterns();

}
