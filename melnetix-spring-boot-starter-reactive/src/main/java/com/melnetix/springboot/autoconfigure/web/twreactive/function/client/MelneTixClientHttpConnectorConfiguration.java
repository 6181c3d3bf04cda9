/*
 * Builds the reactor client connector from the shared resource factory and every
 * MelneTixReactorHttpClientMapper bean.
 */
package com.melnetix.springboot.autoconfigure.web.twreactive.function.client;

import com.melnetix.springboot.http.client.twreactive.MelneTixReactorClientHttpConnector;
import com.melnetix.springboot.http.client.twreactive.MelneTixReactorResourceFactory;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.client.reactive.ClientHttpConnector;

import reactor.tongweb.http.client.HttpClient;

/**
 * {@link Configuration Configuration} that provides a {@link ClientHttpConnector} bean.
 */
@Configuration(proxyBeanMethods = false)
public class MelneTixClientHttpConnectorConfiguration {

	/**
	 * Backs off entirely when any ClientHttpConnector already exists, including one a user
	 * defines.
	 */
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnClass(HttpClient.class)
	@ConditionalOnMissingBean(value = ClientHttpConnector.class)
	public static class ReactorMelneTix {

		/**
		 * Shares its condition with the server configuration's resource factory, so only one
		 * MelneTixReactorResourceFactory is created and the server and client share it.
		 */
		@Bean
		@ConditionalOnMissingBean
		public MelneTixReactorResourceFactory melneTixReactorClientResourceFactory() {
			return new MelneTixReactorResourceFactory();
		}

		/**
		 * Lazy, so the connector and its mapper chain are built only when something first asks for
		 * them.
		 */
		@Bean
		@Lazy
		public MelneTixReactorClientHttpConnector reactorClientHttpConnector(
				MelneTixReactorResourceFactory reactorResourceFactory,
				ObjectProvider<MelneTixReactorHttpClientMapper> mapperProvider) {
			// Chain all mappers in order; identity when none is present
			MelneTixReactorHttpClientMapper mapper = mapperProvider.orderedStream()
					.reduce((before, after) -> client -> after.configure(before.configure(client)))
					.orElse(httpClient -> httpClient);
			// With mappers A then B in order, the connector gets client ->
			// B.configure(A.configure(client)), so B sees and can override what A set.
			return new MelneTixReactorClientHttpConnector(reactorResourceFactory,
					mapper::configure);
		}

	}

}
