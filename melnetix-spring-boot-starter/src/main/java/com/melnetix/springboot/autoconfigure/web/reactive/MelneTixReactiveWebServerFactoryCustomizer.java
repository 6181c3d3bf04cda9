/*
 * Turns one server setting into a flag on the reactive MelneTix server factory. When the factory
 * is customized, it reads the MBean-registry switch from the shared ServerProperties and sets the
 * factory's disable flag to its opposite.
 */
package com.melnetix.springboot.autoconfigure.web.reactive;

import com.melnetix.springboot.autoconfigure.web.ServerProperties;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixReactiveWebServerFactory;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;

/**
 * Customization for MelneTix-specific features common for both Servlet and Reactive servers.
 *
 */
public class MelneTixReactiveWebServerFactoryCustomizer
        implements WebServerFactoryCustomizer<MelneTixReactiveWebServerFactory> {

    private final ServerProperties serverProperties;

    public MelneTixReactiveWebServerFactoryCustomizer(ServerProperties serverProperties) {
        this.serverProperties = serverProperties;
    }

    @Override
    public void customize(MelneTixReactiveWebServerFactory factory) {
        // The property says whether MBean registration is enabled, but the setter takes a disable
        // flag, so the value is negated: enabled=false gives setDisableMBeanRegistry(true).
        factory.setDisableMBeanRegistry(!this.serverProperties.getMelnetix().getMbeanregistry().isEnabled());
    }

}
