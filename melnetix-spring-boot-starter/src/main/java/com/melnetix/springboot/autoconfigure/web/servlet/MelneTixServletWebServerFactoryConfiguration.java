/*
 * Creates the MelneTix servlet server factory when the servlet API, ServletContainer and
 * UpgradeProtocol are all on the classpath. It also requires that no ServletWebServerFactory
 * exists in this context; parent contexts are not searched, so a factory defined in a parent does
 * not block this one. The factory is seeded, in bean order, with every connector, context and
 * protocol-handler customizer bean. WebServerFactoryCustomizer beans then adjust it further before
 * the server starts.
 */
package com.melnetix.springboot.autoconfigure.web.servlet;

import com.melnetix.connector.UpgradeProtocol;
import com.melnetix.container.startup.ServletContainer;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixConnectorCustomizer;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixContextCustomizer;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixProtocolHandlerCustomizer;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixServletWebServerFactory;

import jakarta.servlet.Servlet;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * {@link Configuration Configuration} for the servlet-web server factory.
 *
 */
@Configuration
class MelneTixServletWebServerFactoryConfiguration {

    /**
     * 配置启动tong_web  servlet容器。
     *
     */
    @Configuration
    @ConditionalOnClass({Servlet.class, ServletContainer.class, UpgradeProtocol.class})
    @ConditionalOnMissingBean(value = ServletWebServerFactory.class, search = SearchStrategy.CURRENT)
    static class EmbeddedMelneTix {

        // Same assembly as the reactive factory: ObjectProvider lets each customizer type have
        // zero or more beans without failing.
        @Bean
        MelneTixServletWebServerFactory melneTixServletWebServerFactory(
                ObjectProvider<MelneTixConnectorCustomizer> connectorCustomizers,
                ObjectProvider<MelneTixContextCustomizer> contextCustomizers,
                ObjectProvider<MelneTixProtocolHandlerCustomizer<?>> protocolHandlerCustomizers) {
            MelneTixServletWebServerFactory factory = new MelneTixServletWebServerFactory();
            factory.getMelneTixConnectorCustomizers().addAll(connectorCustomizers.orderedStream().toList());
            factory.getMelneTixContextCustomizers().addAll(contextCustomizers.orderedStream().toList());
            // The wildcard collects protocol-handler customizers whatever handler type they are
            // declared for.
            factory.getMelneTixProtocolHandlerCustomizers().addAll(protocolHandlerCustomizers.orderedStream().toList());
            return factory;
        }

    }

}
