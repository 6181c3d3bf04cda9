package com.melnetix.springboot.autoconfigure.web.twreactive;

import com.melnetix.springboot.autoconfigure.web.twreactive.web.embedded.MelneTixReactorWebServerFactoryCustomizer;
import com.melnetix.springboot.http.client.twreactive.MelneTixReactorResourceFactory;
import com.melnetix.springboot.web.embedded.twreactive.MelneTixReactiveWebServerFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.reactive.server.ReactiveWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import reactor.tongweb.http.server.HttpServer;

/**
 * Reactive web server configuration beans for {@link MelneTixReactiveWebServerFactory}.
 *
 */
abstract class MelneTixReactiveWebServerFactoryConfiguration {

	/**
	 * Backs off as soon as any ReactiveWebServerFactory bean exists, so a user-defined factory
	 * takes precedence. It also needs the MelneTix reactor HttpServer class.
	 */
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnMissingBean(value = ReactiveWebServerFactory.class)
	@ConditionalOnClass(HttpServer.class)
	static class EmbeddedMelneTixReactor {

		/**
		 * Created only when no MelneTixReactorResourceFactory exists. The client connector
		 * configuration declares one under another name with the same condition, so whichever is
		 * processed first supplies the single shared instance.
		 */
		@Bean
		@ConditionalOnMissingBean
		MelneTixReactorResourceFactory melneTixReactorServerResourceFactory() {
			return new MelneTixReactorResourceFactory();
		}

		@Bean
		MelneTixReactiveWebServerFactory melneTixReactiveWebServerFactory(
				MelneTixReactorResourceFactory resourceFactory) {
			MelneTixReactiveWebServerFactory serverFactory = new MelneTixReactiveWebServerFactory();
			// The server is handed the same resource factory instance that the client side may
			// use.
			serverFactory.setResourceFactory(resourceFactory);
			return serverFactory;
		}

	}

	/**
	 * Has no missing-bean condition, so the customizer is registered even when the embedded
	 * factory above backed off.
	 */
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnClass(HttpServer.class)
	public static class MelneTixReactorWebServerFactoryCustomizerConfiguration {

		@Bean
		public MelneTixReactorWebServerFactoryCustomizer melneTixReactorWebServerFactoryCustomizer(
				Environment environment, MelneTixProperties serverProperties) {
			return new MelneTixReactorWebServerFactoryCustomizer(environment, serverProperties);
		}

	}

}
