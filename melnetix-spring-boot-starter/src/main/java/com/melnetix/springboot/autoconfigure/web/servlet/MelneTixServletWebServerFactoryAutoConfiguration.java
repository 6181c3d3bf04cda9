/*
 * Auto-configures the MelneTix servlet server. It runs ahead of other auto-configurations, binds
 * ServerProperties and imports the nested configuration that creates the servlet server factory.
 * It also registers the customizer that applies those properties to the factory. It applies only
 * to servlet web applications with the servlet API on the classpath.
 */
package com.melnetix.springboot.autoconfigure.web.servlet;

import com.melnetix.springboot.autoconfigure.web.ServerProperties;

import jakarta.servlet.ServletRequest;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

/**
 * 启动servlet容器的自动配置类。
 */
@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@ConditionalOnClass(ServletRequest.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(ServerProperties.class)
@Import(MelneTixServletWebServerFactoryConfiguration.EmbeddedMelneTix.class)
public class MelneTixServletWebServerFactoryAutoConfiguration {

    /**
     * 创建{@link MelneTixServletWebServerFactoryCustomizer}，需要有依赖{@code com.melnetix.container.startup.ServletContainer}
     *
     * @param serverProperties serverProperties
     * @return MelneTixServletWebServerFactoryCustomizer
     */
    @Bean
    @ConditionalOnClass(name = "com.melnetix.container.startup.ServletContainer")
    public MelneTixServletWebServerFactoryCustomizer melneTixServletWebServerFactoryCustomizer(
            ServerProperties serverProperties) {
        // The container class is named as a string in the condition, so when the container is
        // absent the bean is skipped instead of failing to load the class.
        return new MelneTixServletWebServerFactoryCustomizer(serverProperties);
    }

}
