/*
 * Wraps a MelneTix container in the superclass's web server lifecycle, passing the start and
 * shutdown settings through unchanged; getMelneTix returns the container the superclass holds.
 */
package com.melnetix.springboot.web.embedded.melnetix;

import com.melnetix.container.boot.TomcatWebServer;
import com.melnetix.container.startup.ServletContainer;

import org.springframework.boot.web.server.Shutdown;

/**
 * {@link org.springframework.boot.web.server.WebServer} that runs an embedded MelneTix
 * {@link ServletContainer}.
 */
public class MelneTixWebServer extends TomcatWebServer {

    public MelneTixWebServer(ServletContainer melneTix, boolean autoStart, Shutdown shutdown) {
        super(melneTix, autoStart, shutdown);
    }

    public ServletContainer getMelneTix() {
        return getTomcat();
    }

}
