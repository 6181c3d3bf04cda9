/*
 * Hooks server metrics into the embedded container. When the web server factory is customized,
 * each context it creates gets a MelneTixServerInfoMonitorListener that holds the Spring context,
 * so meter binding waits until the container starts.
 */
package com.melnetix.springboot.monitor.actuator.binder.server;

import com.melnetix.springboot.web.embedded.melnetix.MelneTixServletWebServerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class MelneTixServerInfoCustomizer implements WebServerFactoryCustomizer<MelneTixServletWebServerFactory> {

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public void customize(MelneTixServletWebServerFactory factory) {
        // Runs for every context the factory builds, giving each one its own listener instance.
        factory.addContextCustomizers(context ->{
            context.addLifecycleListener(new MelneTixServerInfoMonitorListener(applicationContext));
        });
    }
}
