/*
 * Auto-configuration that applies only when Spring's DelegatingWebSocketConfiguration class is on
 * the classpath, and runs ahead of the MelneTix servlet web server factory configuration. It
 * contributes a web server customizer bean. Once the application context is set, it swaps a
 * WsHandlerRegistry into the delegating WebSocket configuration bean. The swap uses reflection on
 * WebSocketConfigurationSupport: the handler registry field is overwritten first, then the
 * registration hook is invoked with that same registry.
 */
package com.melnetix.springboot.ws;

import com.melnetix.springboot.autoconfigure.web.servlet.MelneTixServletWebServerFactoryAutoConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.socket.config.annotation.DelegatingWebSocketConfiguration;
import org.springframework.web.socket.config.annotation.WebSocketConfigurationSupport;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@ConditionalOnClass(name = "org.springframework.web.socket.config.annotation.DelegatingWebSocketConfiguration")
@AutoConfigureBefore(MelneTixServletWebServerFactoryAutoConfiguration.class)
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
public class MelnetixWsAutoConfigration implements ApplicationContextAware {

    private static final Log logger = LogFactory.getLog(MelnetixWsAutoConfigration.class);

    @Bean
    public WsContextCustomizer melnetixContainerCustomizer() {
        return new WsContextCustomizer();
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        try {
            /*
             * replace the WebSocketHandlerRegistry of DelegatingWebSocketConfiguration
             * and register the configured handlers into it
             */
            DelegatingWebSocketConfiguration instance = applicationContext.getBean(DelegatingWebSocketConfiguration.class);
            // getDeclaredField only sees fields declared on the named class, so the lookup targets
            // WebSocketConfigurationSupport rather than the bean's runtime class.
            Field handlerRegistryField = WebSocketConfigurationSupport.class.getDeclaredField("handlerRegistry");
            handlerRegistryField.setAccessible(true);

            WsHandlerRegistry registry = new WsHandlerRegistry();
            handlerRegistryField.set(instance, registry);

            // The field is replaced before this hook runs, so the stored registry and the one
            // receiving handlers are the same object.
            Method wsHandlerMappingMethod = WebSocketConfigurationSupport.class.getDeclaredMethod("registerWebSocketHandlers", WebSocketHandlerRegistry.class);
            wsHandlerMappingMethod.setAccessible(true);
            // Invoking a superclass Method dispatches virtually, so the override on the bean's
            // class is the one that runs.
            wsHandlerMappingMethod.invoke(instance, registry);
        } catch (Throwable t) {
            // A BeansException, such as no DelegatingWebSocketConfiguration bean being defined,
            // ends setup silently; other failures are only logged at info level, so startup
            // continues.
            if (t instanceof BeansException) {
                return;
            }
            logger.info("Create MelneTix websocket failed: " + t.getMessage());
        }
    }
}
