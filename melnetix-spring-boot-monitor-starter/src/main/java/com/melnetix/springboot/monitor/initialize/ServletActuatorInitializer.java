/*
 * Servlet counterpart of the reactive initializer. While the MelneTix servlet web server factory
 * is customized, it reads the server properties and logs a warning when
 * server.melnetix.mbeanregistry.enabled is false, leaving the factory untouched. It applies only
 * if Spring Boot Actuator's Endpoint annotation can be found on the classpath.
 */
package com.melnetix.springboot.monitor.initialize;

import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;
import com.melnetix.springboot.autoconfigure.web.ServerProperties;
import com.melnetix.springboot.monitor.configure.EndpointConfigure;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixServletWebServerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

@Import(EndpointConfigure.class)
@ConditionalOnClass(name = "org.springframework.boot.actuate.endpoint.annotation.Endpoint")
public class ServletActuatorInitializer implements WebServerFactoryCustomizer<MelneTixServletWebServerFactory>, Ordered {
    private static final Log log = LogFactory.getLog(ServletActuatorInitializer.class);
    /**
     * Field-injected, so it is available by the time Spring calls customize on the factory.
     */
    @Autowired
    private ServerProperties melneTixProperties;

    @Override
    public void customize(MelneTixServletWebServerFactory melneTixServletWebServerFactory) {
        if (!melneTixProperties.getMelnetix().getMbeanregistry().isEnabled()) {
            log.warn("MelneTix cannot collect complete monitoring data in actuator." +
                    " please confirm the value of config [server.melnetix.mbeanregistry.enabled] must be [true]");
        }
    }

    @Override
    public int getOrder() {
        // Lower values run first; zero puts it after any negative-order customizer.
        return 0;
    }
}
