/*
 * Declares the beans that start a MelneTix server in a reactive web application. One bean builds
 * the reactive server factory and fills its three customizer lists from whatever customizer beans
 * the context holds. The other registers the customizer that copies ServerProperties onto that
 * factory. The nested configuration applies only when the application is reactive,
 * ServletContainer is on the classpath and no ReactiveWebServerFactory bean is already defined, so
 * a user-supplied factory takes over.
 */
package com.melnetix.springboot.autoconfigure.web.reactive;

import com.melnetix.container.startup.ServletContainer;
import com.melnetix.springboot.autoconfigure.web.ServerProperties;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixConnectorCustomizer;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixContextCustomizer;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixProtocolHandlerCustomizer;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixReactiveWebServerFactory;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.reactive.server.ReactiveWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * {@link Configuration Configuration} for the reactive-web server factory.
 *
 */
abstract class ReactiveWebServerFactoryConfiguration {

    /**
     * Configuration to use MelneTix reactive web server.
     *
     */
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    @ConditionalOnMissingBean(ReactiveWebServerFactory.class)
    @ConditionalOnClass(ServletContainer.class)
    static class EmbeddedMelneTix {

        @Bean
        MelneTixReactiveWebServerFactory melneTixReactiveWebServerFactory(
                ObjectProvider<MelneTixConnectorCustomizer> connectorCustomizers,
                ObjectProvider<MelneTixContextCustomizer> contextCustomizers,
                ObjectProvider<MelneTixProtocolHandlerCustomizer<?>> protocolHandlerCustomizers) {
            MelneTixReactiveWebServerFactory factory = new MelneTixReactiveWebServerFactory();
            factory.getMelneTixConnectorCustomizers().addAll(connectorCustomizers.orderedStream().toList());
            factory.getMelneTixContextCustomizers().addAll(contextCustomizers.orderedStream().toList());
            factory.getMelneTixProtocolHandlerCustomizers().addAll(protocolHandlerCustomizers.orderedStream().toList());
            return factory;
        }

        /**
         * Kept as its own bean because Spring Boot applies WebServerFactoryCustomizer beans to the
         * factory before the server starts. That is how the MBean setting reaches the factory
         * built above.
         */
        @Bean
        MelneTixReactiveWebServerFactoryCustomizer melneTixReactiveWebServerFactoryCustomizer(
                ServerProperties serverProperties) {
            return new MelneTixReactiveWebServerFactoryCustomizer(serverProperties);
        }

    }


}
