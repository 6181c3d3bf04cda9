/*
 * Supplies a WebClient.Builder wired to the ClientHttpConnector bean, and runs after
 * MelneTixClientHttpConnectorConfiguration so that a connector from there can be found. It runs
 * before Spring Boot's WebClientAutoConfiguration, so this builder claims the bean first.
 */
package com.melnetix.springboot.autoconfigure.web.twreactive.function.client;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.web.reactive.function.client.WebClientAutoConfiguration;
import org.springframework.boot.web.reactive.function.client.WebClientCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Auto-configuration for {@link WebClient}. Provides a {@link WebClient.Builder}
 * using the available {@link ClientHttpConnector}, unless one is already provided.
 *
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(WebClient.class)
@AutoConfigureBefore(WebClientAutoConfiguration.class)
@AutoConfigureAfter(MelneTixClientHttpConnectorConfiguration.class)
public class MelneTixWebClientAutoConfiguration {

	/**
	 * Prototype scope gives each injection point its own builder, so changes one consumer makes
	 * don't reach another. A user-defined builder makes this one back off.
	 */
	@Bean
	@Scope("prototype")
	@ConditionalOnMissingBean
	public WebClient.Builder webClientBuilder(ObjectProvider<WebClientCustomizer> customizerProvider,
											  ClientHttpConnector clientHttpConnector) {
		WebClient.Builder builder = WebClient.builder();
		// The connector is set before the customizers run, so a customizer can still replace it.
		builder.clientConnector(clientHttpConnector);
		// Customizers apply in their Ordered or @Order sequence, and later ones can override
		// earlier ones.
		customizerProvider.orderedStream().forEach((customizer) -> customizer.customize(builder));
		return builder;
	}

}
