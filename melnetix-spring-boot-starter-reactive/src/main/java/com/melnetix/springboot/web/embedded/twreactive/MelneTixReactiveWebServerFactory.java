/*
 * Extends the Netty-based reactive server factory with a setter that takes the MelneTix Shutdown
 * type.
 */
package com.melnetix.springboot.web.embedded.twreactive;

import com.melnetix.springboot.web.server.Shutdown;

import org.springframework.boot.web.embedded.twreactor.NettyReactiveWebServerFactory;

/**
 * {@link org.springframework.boot.web.reactive.server.ReactiveWebServerFactory} that creates a
 * MelneTix reactor server.
 */
public class MelneTixReactiveWebServerFactory extends NettyReactiveWebServerFactory {

    public void setShutdownType(Shutdown shutdown) {
        // Maps by constant name, so GRACEFUL becomes Spring's GRACEFUL. A name that Spring's enum
        // lacks makes valueOf throw IllegalArgumentException.
        setShutdown(org.springframework.boot.web.server.Shutdown.valueOf(shutdown.name()));
    }

}
