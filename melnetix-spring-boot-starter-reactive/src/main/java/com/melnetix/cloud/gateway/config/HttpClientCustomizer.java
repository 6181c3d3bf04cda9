package com.melnetix.cloud.gateway.config;

import reactor.tongweb.http.client.HttpClient;

/**
 * Single abstract method, so any lambda mapping one client to another fits.
 */
@FunctionalInterface
public interface HttpClientCustomizer {

	/**
	 * Customize the given client and return the result.
	 * @param httpClient the initial client
	 * @return the result client
	 */
	HttpClient customize(HttpClient httpClient);

}
