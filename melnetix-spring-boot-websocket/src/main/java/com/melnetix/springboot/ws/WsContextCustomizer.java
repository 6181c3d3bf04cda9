/*
 * Web server customizer, at order 0, that adds a context customizer registering WsContextListener
 * by class name as an application listener.
 */
package com.melnetix.springboot.ws;

import com.melnetix.springboot.web.embedded.melnetix.MelneTixServletWebServerFactory;
import com.melnetix.web.websocket.server.WsContextListener;

import org.springframework.boot.web.server.WebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;

public final class WsContextCustomizer
    implements WebServerFactoryCustomizer, Ordered {

    @Override
    public final int getOrder() {
        return 0;
    }

    @Override
    public final void customize(WebServerFactory factory) {
        // Any factory that is not a MelneTixServletWebServerFactory makes this cast throw
        // ClassCastException.
        MelneTixServletWebServerFactory melneTixFactory = (MelneTixServletWebServerFactory) factory;
        melneTixFactory.addContextCustomizers(context -> {
            context.addApplicationListener(WsContextListener.class.getName());
        });
    }
}
