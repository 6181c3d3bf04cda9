/*
 * A factory customizer at order 0 that reads the active cloud platform from the environment and
 * the access log flag from the bound properties, then applies both to the factory.
 */
package com.melnetix.springboot.autoconfigure.web.twreactive.web.embedded;

import com.melnetix.springboot.autoconfigure.web.twreactive.MelneTixProperties;
import com.melnetix.springboot.web.embedded.twreactive.MelneTixReactiveWebServerFactory;

import org.springframework.boot.cloud.CloudPlatform;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

/**
 * Applies to the MelneTix reactor server what {@link MelneTixProperties} holds beyond the generic
 * server settings: the access log, and forwarded headers when the cloud platform uses them.
 */
public class MelneTixReactorWebServerFactoryCustomizer
        implements WebServerFactoryCustomizer<MelneTixReactiveWebServerFactory>, Ordered {

    private final Environment environment;

    private final MelneTixProperties serverProperties;

    public MelneTixReactorWebServerFactoryCustomizer(Environment environment, MelneTixProperties serverProperties) {
        this.environment = environment;
        this.serverProperties = serverProperties;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public void customize(MelneTixReactiveWebServerFactory factory) {
        // getActive gives null when no cloud platform is detected, which leaves forwarded headers
        // off. The flag is set on every call, so it overwrites any value that an earlier
        // customizer put on the factory.
        CloudPlatform platform = CloudPlatform.getActive(this.environment);
        factory.setUseForwardHeaders(platform != null && platform.isUsingForwardHeaders());
        if (this.serverProperties.getMelnetix().getAccesslog().isEnabled()) {
            // Access logging is not set on the factory directly; it is registered as a server
            // customizer that turns it on for the HttpServer.
            factory.addServerCustomizers((httpServer) -> httpServer.accessLog(true));
        }
    }

}
