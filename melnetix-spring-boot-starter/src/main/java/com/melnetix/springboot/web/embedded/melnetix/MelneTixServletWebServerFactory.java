package com.melnetix.springboot.web.embedded.melnetix;

import com.melnetix.container.boot.TomcatServletWebServerFactory;
import com.melnetix.container.boot.TomcatWebServer;
import com.melnetix.container.startup.ServletContainer;

/**
 * {@link org.springframework.boot.web.servlet.server.ServletWebServerFactory} that creates an embedded MelneTix
 * servlet container, started with the application's {@code ServletContextInitializer}s.
 */
public class MelneTixServletWebServerFactory extends TomcatServletWebServerFactory
        implements ConfigurableMelneTixWebServerFactory {

    @Override
    protected TomcatWebServer getTomcatWebServer(ServletContainer melneTix) {
        return createWebServer(melneTix);
    }

}
