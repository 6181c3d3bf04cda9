/*
 * Gives every protocol handler of the embedded server a virtual-thread executor by adding a
 * protocol handler customizer to the factory when that factory is customized.
 */
package com.melnetix.springboot.autoconfigure.web.embedded;

import com.melnetix.springboot.web.embedded.melnetix.ConfigurableMelneTixWebServerFactory;
import com.melnetix.web.util.threads.VirtualThreadExecutor;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;

public class MelneTixVirtualThreadsWebServerFactoryCustomizer
        implements WebServerFactoryCustomizer<ConfigurableMelneTixWebServerFactory>, Ordered {

    @Override
    public void customize(ConfigurableMelneTixWebServerFactory factory) {
        // Each protocol handler gets its own virtual-thread executor, with threads named with the
        // "melnetix-handler-" prefix.
        factory.addProtocolHandlerCustomizers(protocolHandler -> protocolHandler.setExecutor(new VirtualThreadExecutor("melnetix-handler-")));
    }

    @Override
    public int getOrder() {
        // Customizers are sorted by this value with lower values first, so this one runs after
        // those ordered 0 or below.
        return 1;
    }

}
