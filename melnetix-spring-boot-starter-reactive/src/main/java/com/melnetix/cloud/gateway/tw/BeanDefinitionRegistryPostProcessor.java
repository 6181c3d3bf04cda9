/*
 * Rewrites the gateway's bean definitions before any bean is created. It strips out the
 * Netty-based configuration and the beans it declares, swaps in a plain definition of the MelneTix
 * retry filter factory, and drops several gRPC-related definitions without replacing them. It also
 * rebuilds the WebSocket service so it is wired to the MelneTix upgrade strategy. Every step is
 * guarded by a containsBeanDefinition check, so a missing bean is skipped and never removed twice.
 */
package com.melnetix.cloud.gateway.tw;

import com.melnetix.cloud.gateway.filter.factory.RetryGatewayFilterFactory;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.MethodMetadata;
import org.springframework.web.reactive.socket.server.support.HandshakeWebSocketService;

public class BeanDefinitionRegistryPostProcessor implements org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor {
    private final Log logger = LogFactory.getLog(getClass());
    /**
     * Left empty: all changes are made on bean definitions, before the factory is post-processed.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        // Removes every @Bean the Netty configuration declares, then the configuration itself.
        // Beans whose factory is the MelneTix reactor configuration are kept, so same-named MelneTix
        // beans survive.
        if ( registry.containsBeanDefinition("org.springframework.cloud.gateway.config.GatewayAutoConfiguration$NettyConfiguration")){
            BeanDefinition beanDefinition = registry.getBeanDefinition("org.springframework.cloud.gateway.config.GatewayAutoConfiguration$NettyConfiguration");
            // If the definition is of any other kind, its @Bean methods are not inspected. The
            // configuration class itself is still removed further down.
            if (beanDefinition instanceof AnnotatedGenericBeanDefinition annotatedBeanDefinition){
                AnnotationMetadata annotationMetadata =  annotatedBeanDefinition.getMetadata();
                Set<MethodMetadata> annotatedMethods = annotationMetadata.getAnnotatedMethods("org.springframework.context.annotation.Bean");
                for(MethodMetadata annotatedMethod : annotatedMethods){
                    // This matches a bean only when its name equals its factory method name. A
                    // @Bean that sets an explicit name will not be found here.
                    String beanName = annotatedMethod.getMethodName();
                    if (registry.containsBeanDefinition(beanName)){
                        BeanDefinition bd = registry.getBeanDefinition(beanName);
                        // A definition with no factory bean name is removed, because
                        // equalsIgnoreCase returns false for null.
                        if (!"com.melnetix.cloud.gateway.config.MelneTixGatewayAutoConfiguration$MelneTixReactorConfiguration".equalsIgnoreCase(bd.getFactoryBeanName())){
                            registry.removeBeanDefinition(beanName);
                        }
                    }
                }
            }
            // Removed only after the loop, because the loop reads the metadata on this same
            // definition.
            registry.removeBeanDefinition("org.springframework.cloud.gateway.config.GatewayAutoConfiguration$NettyConfiguration");
        }
        // Re-registered under the same name as a plain definition of the MelneTix
        // RetryGatewayFilterFactory.
        if (registry.containsBeanDefinition("retryGatewayFilterFactory")){
            registry.removeBeanDefinition("retryGatewayFilterFactory");
            registerBean(registry, RetryGatewayFilterFactory.class, "retryGatewayFilterFactory");
            logger.info("created retryGatewayFilterFactory");
        }
        // Unlike the retry factory, this definition and the other gRPC ones below are only removed
        // and nothing takes their place.
        if (registry.containsBeanDefinition("gRPCRequestHeadersFilter")){
            registry.removeBeanDefinition("gRPCRequestHeadersFilter");
            logger.info("created gRPCRequestHeadersFilter");
        }
        if (registry.containsBeanDefinition("gRPCResponseHeadersFilter")){
            registry.removeBeanDefinition("gRPCResponseHeadersFilter");
            logger.info("created gRPCResponseHeadersFilter");
        }
        // Rebuilt so the handshake service is constructed with the bean named
        // reactorMelneTixRequestUpgradeStrategy. That bean must exist when the context refreshes.
        if (registry.containsBeanDefinition("webSocketService")){
            registry.removeBeanDefinition("webSocketService");

            BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(HandshakeWebSocketService.class);
            beanDefinitionBuilder.addConstructorArgReference("reactorMelneTixRequestUpgradeStrategy");
            registry.registerBeanDefinition("webSocketService", beanDefinitionBuilder.getBeanDefinition());

            logger.info("created webSocketService");
        }
        if (registry.containsBeanDefinition("grpcSslConfigurer")){
            registry.removeBeanDefinition("grpcSslConfigurer");
            logger.info("created grpcSslConfigurer");
        }
        if (registry.containsBeanDefinition("jsonToGRPCFilterFactory")){
            registry.removeBeanDefinition("jsonToGRPCFilterFactory");
            logger.info("created jsonToGRPCFilterFactory");
        }
    }

    /**
     * Registers a bare definition of the given type under the given name, with no explicit
     * constructor arguments or properties. If a definition with that name still exists, the
     * registry decides whether it may be overridden, so callers remove the old one first.
     */
    public void registerBean(BeanDefinitionRegistry registry,Class<?> requiredType,String name){
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(requiredType);
        registry.registerBeanDefinition(name, beanDefinitionBuilder.getBeanDefinition());
    }
}
