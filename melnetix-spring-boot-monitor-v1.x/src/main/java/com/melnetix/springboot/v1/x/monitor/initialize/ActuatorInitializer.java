/*
 * Applies only when the actuator Endpoint class is on the classpath, and imports EndpointConfigure
 * to register the monitor endpoints. As an embedded container customizer, it warns when the
 * MelneTix MBean registry is switched off. It changes nothing on the container itself; the log
 * line is its only effect.
 */
package com.melnetix.springboot.v1.x.monitor.initialize;

import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;
import com.melnetix.springboot.v1.x.config.MelneTixServerProperties;
import com.melnetix.springboot.v1.x.monitor.configure.EndpointConfigure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

@Import(EndpointConfigure.class)
@ConditionalOnClass(name = { "org.springframework.boot.actuate.endpoint.Endpoint"})
public class ActuatorInitializer implements EmbeddedServletContainerCustomizer, EnvironmentAware, Ordered {

    private static final Log log = LogFactory.getLog(ActuatorInitializer.class);

    @Autowired
    private MelneTixServerProperties melneTixServerProperties;

    @Override
    public void customize(ConfigurableEmbeddedServletContainer container) {
        // A disabled registry only produces a warning; startup continues and the endpoint still
        // serves whatever the collectors find.
        if (!melneTixServerProperties.getMelnetix().getMbeanregistry().isEnabled()) {
            log.warn("MelneTix cannot collect complete monitoring data in actuator. please confirm the value of config " +
                    "[server.melnetix.mbeanregistry.enabled] must be [true]");
        }
    }

    @Override
    public int getOrder() {
        // Order 0 places this customizer among others by Spring's Ordered rule, where lower values
        // run first.
        return 0;
    }

    @Override
    public void setEnvironment(Environment environment) {
    }

}
