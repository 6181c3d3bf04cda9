/*
 * Lets beans adjust the reactor HttpClient before the client connector uses it.
 */
package com.melnetix.springboot.autoconfigure.web.twreactive.function.client;

import reactor.tongweb.http.client.HttpClient;

@FunctionalInterface
public interface MelneTixReactorHttpClientMapper {

	HttpClient configure(HttpClient httpClient);

}
