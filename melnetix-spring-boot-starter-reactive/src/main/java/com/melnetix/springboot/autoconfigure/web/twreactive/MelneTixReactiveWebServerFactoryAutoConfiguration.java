/*
 * Registers the beans a reactive MelneTix server needs alongside what @Import pulls in: the
 * properties customizer and two DataSize converters. @EnableConfigurationProperties binds
 * MelneTixProperties, so this bean and the imported reactor customizer can take it as a
 * constructor argument. Each imported configuration keeps its own conditions, so a user-defined
 * ReactiveWebServerFactory, ClientHttpConnector or WebClient.Builder still makes the matching
 * MelneTix beans back off.
 */
package com.melnetix.springboot.autoconfigure.web.twreactive;

import com.melnetix.cloud.gateway.config.MelneTixGatewayAutoConfiguration;
import com.melnetix.container.audit.WebServerInitializedLifecycleAuditLog;
import com.melnetix.container.audit.WebServerStopLifecycleAuditLog;
import com.melnetix.springboot.autoconfigure.security.oauth2.resource.reactive.MelneTixReactiveOAuth2ResourceServerJwkConfiguration;
import com.melnetix.springboot.autoconfigure.web.twreactive.function.client.MelneTixClientHttpConnectorConfiguration;
import com.melnetix.springboot.autoconfigure.web.twreactive.function.client.MelneTixWebClientAutoConfiguration;
import com.melnetix.springboot.convert.NumberToDataSizeConverter;
import com.melnetix.springboot.convert.StringToDataSizeConverter;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.reactive.ReactiveWebServerFactoryAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.ReactiveHttpInputMessage;

/**
 * Auto-configuration to
 * configure embedded MelneTix container.
 *
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(ReactiveWebServerFactoryAutoConfiguration.class)
@ConditionalOnClass(ReactiveHttpInputMessage.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@EnableConfigurationProperties(MelneTixProperties.class)
@Import({MelneTixReactiveWebServerFactoryConfiguration.EmbeddedMelneTixReactor.class,
        MelneTixReactiveWebServerFactoryConfiguration.MelneTixReactorWebServerFactoryCustomizerConfiguration.class,
		MelneTixClientHttpConnectorConfiguration.ReactorMelneTix.class,
        MelneTixWebClientAutoConfiguration.class,
		MelneTixReactiveOAuth2ResourceServerJwkConfiguration.JwtConfiguration.class,
		MelneTixGatewayAutoConfiguration.class,
		WebServerInitializedLifecycleAuditLog.class,
		WebServerStopLifecycleAuditLog.class
})
public class MelneTixReactiveWebServerFactoryAutoConfiguration {

    // The whole class applies only to reactive web applications with ReactiveHttpInputMessage on
    // the classpath. It runs after Spring Boot's ReactiveWebServerFactoryAutoConfiguration. The
    // imports add the server factory, its customizer, the client connector, the WebClient builder,
    // JWT and gateway configuration, and the audit log listeners. This bean copies MelneTixProperties onto the server
    // factory.
    @Bean
    public MelneTixReactiveWebServerFactoryCustomizer melneTixReactiveWebServerFactoryCustomizer(MelneTixProperties serverProperties) {
        // Receives the bound MelneTixProperties instance by injection, and it runs with order 0
        // when the MelneTix factory is customized.
        return new MelneTixReactiveWebServerFactoryCustomizer(serverProperties);
    }

    @Bean
    public StringToDataSizeConverter stringToDataSizeConverter() {
        // With proxyBeanMethods set to false, calling these methods directly creates a new
        // converter each time instead of returning the registered bean.
        return new StringToDataSizeConverter();
    }

    @Bean
    public NumberToDataSizeConverter numberToDataSizeConverter() {
        // Like the string converter, this is a plain bean with no condition, so it is always
        // registered when this class applies.
        return new NumberToDataSizeConverter();
    }


}
