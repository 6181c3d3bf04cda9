package com.melnetix.springboot.autoconfigure.web.properties;

public class CorsFilterConfig implements CorsFilter {

	private boolean enabled = false;

	private boolean supportCredentials = false;
	
	/**
	 * No default, so this stays null until set; consumers must handle null.
	 */
	private String allowedOrigins;

	private String allowedMethods = "GET,POST,HEAD,OPTIONS";
	
	/**
	 * Default request headers, held as one comma-plus-space separated string rather than a list.
	 */
	private String allowedHeaders ="Origin, "
			+ "Accept, "
			+ "X-Requested-With, "
			+ "Content-Type, "
			+ "Access-Control-Request-Method, "
			+ "Access-Control-Request-Headers";
	
	/**
	 * Null unless configured; no headers are exposed by default.
	 */
	private String exposedHeaders;
	
	/**
	 * Kept as a string, so any numeric parsing or validation happens where it is consumed.
	 */
	private String preflightMaxAge = "1800";
	
	private String urlPatterns = "/*";
	
	
	@Override
	public boolean isEnabled(){
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isSupportCredentials() {
		return supportCredentials;
	}

	public void setSupportCredentials(
			boolean supportCredentials) {
		this.supportCredentials = supportCredentials;
	}

	@Override
	public String getAllowedOrigins() {
		return allowedOrigins;
	}

	public void setAllowedOrigins(String allowedOrigins) {
		this.allowedOrigins = allowedOrigins;
	}

	@Override
	public String getAllowedMethods() {
		return allowedMethods;
	}

	public void setAllowedMethods(String allowedMethods) {
		this.allowedMethods = allowedMethods;
	}

	@Override
	public String getAllowedHeaders() {
		return allowedHeaders;
	}

	public void setAllowedHeaders(String allowedHeaders) {
		this.allowedHeaders = allowedHeaders;
	}

	@Override
	public String getExposedHeaders() {
		return exposedHeaders;
	}

	public void setExposedHeaders(String exposedHeaders) {
		this.exposedHeaders = exposedHeaders;
	}

	@Override
	public String getPreflightMaxAge() {
		return preflightMaxAge;
	}

	public void setPreflightMaxAge(String preflightMaxAge) {
		this.preflightMaxAge = preflightMaxAge;
	}

	@Override
	public String getUrlPatterns() {
		return urlPatterns;
	}

	public void setUrlPatterns(String urlPatterns) {
		this.urlPatterns = urlPatterns;
	}
	

}
