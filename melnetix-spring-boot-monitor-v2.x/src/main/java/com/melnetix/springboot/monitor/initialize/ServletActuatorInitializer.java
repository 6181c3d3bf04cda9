/*
 * Warns during servlet web server factory customization if the MelneTix MBean registry is
 * disabled, since actuator monitoring then misses data; nothing on the factory is changed.
 */
package com.melnetix.springboot.monitor.initialize;

import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;
import com.melnetix.springboot.monitor.configure.EndpointConfigure;
import com.melnetix.springboot.properties.MelneTixProperties;
import com.melnetix.springboot.starter.MelneTixServletWebServerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

/**
 * Loaded only with Spring Boot Actuator's Endpoint annotation on the classpath, and then brings in
 * EndpointConfigure too.
 */
@Import(EndpointConfigure.class)
@ConditionalOnClass(name = "org.springframework.boot.actuate.endpoint.annotation.Endpoint")
public class ServletActuatorInitializer implements WebServerFactoryCustomizer<MelneTixServletWebServerFactory>, Ordered {

    private static final Log log = LogFactory.getLog(ServletActuatorInitializer.class);

    @Autowired
    private MelneTixProperties melneTixProperties;

    @Override
    public void customize(MelneTixServletWebServerFactory factory) {
        // A warning only; the application still starts with the registry disabled.
        if (!melneTixProperties.getMelnetix().getMbeanregistry().isEnabled()) {
            log.warn("MelneTix cannot collect complete monitoring data in actuator. please confirm the value of config [server.melnetix.mbeanregistry.enabled] must be [true]");
        }
    }

    @Override
    public int getOrder() {
        // Order 0 relative to other Ordered customizers of this factory.
        return 0;
    }
}
