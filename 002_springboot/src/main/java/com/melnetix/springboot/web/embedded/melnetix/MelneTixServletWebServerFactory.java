package com.melnetix.springboot.web.embedded.melnetix;

import com.melnetix.container.boot.TomcatServletWebServerFactory;
import com.melnetix.container.boot.TomcatConnectorCustomizer;
import com.melnetix.container.boot.TomcatContextCustomizer;
import com.melnetix.container.boot.TomcatProtocolHandlerCustomizer;
import com.melnetix.container.boot.TomcatWebServer;
import com.melnetix.container.startup.ServletContainer;

import java.util.Collection;

/**
 * {@link org.springframework.boot.web.servlet.server.ServletWebServerFactory} that creates an embedded MelneTix
 * servlet container, started with the application's {@code ServletContextInitializer}s.
 */
public class MelneTixServletWebServerFactory extends TomcatServletWebServerFactory
        implements ConfigurableMelneTixWebServerFactory {

    public Collection<TomcatConnectorCustomizer> getMelneTixConnectorCustomizers() {
        return getTomcatConnectorCustomizers();
    }

    public Collection<TomcatContextCustomizer> getMelneTixContextCustomizers() {
        return getTomcatContextCustomizers();
    }

    public Collection<TomcatProtocolHandlerCustomizer<?>> getMelneTixProtocolHandlerCustomizers() {
        return getTomcatProtocolHandlerCustomizers();
    }

    @Override
    protected TomcatWebServer getTomcatWebServer(ServletContainer melneTix) {
        return createWebServer(melneTix);
    }

}
