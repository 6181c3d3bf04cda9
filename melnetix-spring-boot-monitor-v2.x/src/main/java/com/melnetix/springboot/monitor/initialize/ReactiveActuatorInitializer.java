/*
 * Logs a warning during customization of the reactive web server factory when the MelneTix MBean
 * registry setting is off, because actuator monitoring then lacks data; the factory itself is left
 * unchanged.
 */
package com.melnetix.springboot.monitor.initialize;

import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;
import com.melnetix.springboot.monitor.configure.EndpointConfigure;
import com.melnetix.springboot.properties.MelneTixProperties;
import com.melnetix.springboot.starter.MelneTixReactiveWebServerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

/**
 * Active only when Spring Boot Actuator's Endpoint annotation is on the classpath, and then also
 * pulls in EndpointConfigure.
 */
@Import(EndpointConfigure.class)
@ConditionalOnClass(name = "org.springframework.boot.actuate.endpoint.annotation.Endpoint")
public class ReactiveActuatorInitializer implements WebServerFactoryCustomizer<MelneTixReactiveWebServerFactory> , Ordered {

    private static final Log log = LogFactory.getLog(ReactiveActuatorInitializer.class);

    @Autowired
    private MelneTixProperties melneTixProperties;

    @Override
    public void customize(MelneTixReactiveWebServerFactory melneTixReactiveWebServerFactory) {
        // Only logs; startup continues with the setting as it is.
        if (!melneTixProperties.getMelnetix().getMbeanregistry().isEnabled()) {
            log.warn("MelneTix cannot collect complete monitoring data in actuator. please confirm the value of config [server.melnetix.mbeanregistry.enabled] must be [true]");
        }
    }

    @Override
    public int getOrder() {
        // Order 0 ranks this customizer among other Ordered customizers of the same factory.
        return 0;
    }
}
