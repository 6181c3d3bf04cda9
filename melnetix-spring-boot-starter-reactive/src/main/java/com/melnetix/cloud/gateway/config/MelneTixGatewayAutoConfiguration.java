/*
 * Swaps the gateway's Reactor Netty pieces for MelneTix ones in two layers. The outer class
 * applies when the gateway auto-configuration class is on the classpath and
 * spring.cloud.gateway.server.webflux.enabled is absent or not false, and it registers the
 * post-processor. The nested class adds client beans only when the MelneTix HttpClient class is
 * present. The client properties feed the SSL configurer, and both feed the client factory
 * together with the adapted customizers. The routing filter, WebSocket client and upgrade strategy
 * then take the HttpClient bean from the context, the same properties, or both.
 */
package com.melnetix.cloud.gateway.config;

import com.melnetix.cloud.gateway.tw.BeanDefinitionRegistryPostProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.cloud.gateway.config.TwHttpClientCustomizer;
import org.springframework.cloud.gateway.config.TwHttpClientFactory;
import org.springframework.cloud.gateway.config.TwHttpClientProperties;
import org.springframework.cloud.gateway.config.TwHttpClientSslConfigurer;
import org.springframework.cloud.gateway.filter.TwNettyRoutingFilter;
import org.springframework.cloud.gateway.filter.TwNettyWriteResponseFilter;
import org.springframework.cloud.gateway.filter.headers.HttpHeadersFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.socket.client.TwReactorNettyWebSocketClient;
import org.springframework.web.reactive.socket.server.upgrade.TwReactorNettyRequestUpgradeStrategy;

import reactor.tongweb.http.client.HttpClient;
import reactor.tongweb.http.client.WebsocketClientSpec;
import reactor.tongweb.http.server.WebsocketServerSpec;

/**
 * Spring Cloud Gateway on the MelneTix reactor client: provides, in place of the gateway's Reactor
 * Netty beans, the client ({@code spring.cloud.gateway.httpclient.*} and
 * {@link HttpClientCustomizer} beans), the routing and write-response filters, the WebSocket client
 * and the upgrade strategy, and registers the post-processor that swaps the gateway's beans for them.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(name = "org.springframework.cloud.gateway.config.GatewayAutoConfiguration")
@ConditionalOnProperty(name = "spring.cloud.gateway.server.webflux.enabled", matchIfMissing = true)
public class MelneTixGatewayAutoConfiguration {

    /**
     * Static, so the container can create this bean without first creating an instance of the
     * configuration class. That matters for post-processors, which the container creates early.
     */
    @Bean
    public static BeanDefinitionRegistryPostProcessor melneTixGatewayBeanDefinitionRegistryPostProcessor() {
        return new BeanDefinitionRegistryPostProcessor();
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(HttpClient.class)
    public static class MelneTixReactorConfiguration {

        /**
         * Each of these first three beans backs off when the application defines its own bean of
         * the same type. A custom properties object, SSL configurer or factory then takes its
         * place and is still injected into the beans further down.
         */
        @Bean
        @ConditionalOnMissingBean
        public TwHttpClientProperties httpClientProperties() {
            return new TwHttpClientProperties();
        }

        @Bean
        @ConditionalOnMissingBean
        public TwHttpClientSslConfigurer httpClientSslConfigurer(ServerProperties serverProperties,
                TwHttpClientProperties properties, SslBundles bundles) {
            // The SSL configurer takes only the ssl part of the client properties, together with
            // the server settings and the SSL bundles.
            return new TwHttpClientSslConfigurer(properties.getSsl(), serverProperties, bundles);
        }

        /**
         * The gateway's client, with the customizers applied in bean order.
         */
        @Bean
        @ConditionalOnMissingBean
        public TwHttpClientFactory gatewayHttpClientFactory(TwHttpClientProperties properties,
                ServerProperties serverProperties, List<HttpClientCustomizer> customizers,
                TwHttpClientSslConfigurer sslConfigurer) {
            // Adapts each HttpClientCustomizer to the TwHttpClientCustomizer type the factory
            // takes, through a method reference to its customize method. The stream keeps the
            // injected order, so the adapted list has the same order. When no customizers are
            // defined, the factory gets an empty mutable list.
            List<TwHttpClientCustomizer> adapted = customizers.stream()
                    .map((customizer) -> (TwHttpClientCustomizer) customizer::customize)
                    .collect(Collectors.toCollection(ArrayList::new));
            return new TwHttpClientFactory(properties, serverProperties, sslConfigurer, adapted);
        }

        /**
         * Unlike the beans above, the routing filter, write-response filter, WebSocket client and
         * upgrade strategy carry no missing-bean condition. They are registered whenever this
         * nested configuration applies.
         */
        @Bean
        public TwNettyRoutingFilter routingFilter(HttpClient httpClient,
                ObjectProvider<List<HttpHeadersFilter>> headersFilters, TwHttpClientProperties properties) {
            // The header filters come through an ObjectProvider, so the list is resolved when the
            // filter asks for it, not when this bean is built.
            return new TwNettyRoutingFilter(httpClient, headersFilters, properties);
        }

        @Bean
        public TwNettyWriteResponseFilter nettyWriteResponseFilter(GatewayProperties properties) {
            // Only the streaming media types are taken from the gateway properties.
            return new TwNettyWriteResponseFilter(properties.getStreamingMediaTypes());
        }

        @Bean
        public TwReactorNettyWebSocketClient reactorNettyWebSocketClient(TwHttpClientProperties properties,
                HttpClient httpClient) {
            // Each call of this supplier starts from a fresh builder and reads the websocket
            // properties at that moment, not when the bean is created.
            return new TwReactorNettyWebSocketClient(httpClient, () -> {
                WebsocketClientSpec.Builder builder = WebsocketClientSpec.builder()
                        .handlePing(properties.getWebsocket().isProxyPing());
                // The frame payload limit is set only when configured: a null value skips the call
                // and leaves the builder's own limit. Ping handling, by contrast, is always set
                // from proxyPing.
                PropertyMapper.get().from(properties.getWebsocket()::getMaxFramePayloadLength).whenNonNull()
                        .to(builder::maxFramePayloadLength);
                return builder;
            });
        }

        @Bean
        public TwReactorNettyRequestUpgradeStrategy reactorMelneTixRequestUpgradeStrategy(
                TwHttpClientProperties properties) {
            return new TwReactorNettyRequestUpgradeStrategy(() -> {
                // Same two settings as the client side, applied to the server-side spec, so both
                // directions share one proxyPing flag and one payload limit.
                WebsocketServerSpec.Builder builder = WebsocketServerSpec.builder()
                        .handlePing(properties.getWebsocket().isProxyPing());
                PropertyMapper.get().from(properties.getWebsocket()::getMaxFramePayloadLength).whenNonNull()
                        .to(builder::maxFramePayloadLength);
                return builder;
            });
        }

    }

}
