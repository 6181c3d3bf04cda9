package com.melnetix.springboot.web.embedded.melnetix;

import com.melnetix.container.boot.TomcatReactiveWebServerFactory;
import com.melnetix.container.boot.TomcatWebServer;
import com.melnetix.container.startup.ServletContainer;

import java.io.File;

/**
 * {@link org.springframework.boot.web.reactive.server.ReactiveWebServerFactory} that runs a reactive application
 * on an embedded MelneTix servlet container, through Spring's servlet {@code HttpHandler} adapter.
 */
public class MelneTixReactiveWebServerFactory extends TomcatReactiveWebServerFactory
        implements ConfigurableMelneTixWebServerFactory {

    @Override
    public void setDocumentRoot(File documentRoot) {
        addContextCustomizers((context) -> context.setDocBase(documentRoot.getAbsolutePath()));
    }

    @Override
    protected TomcatWebServer getTomcatWebServer(ServletContainer melneTix) {
        return createWebServer(melneTix);
    }

}
