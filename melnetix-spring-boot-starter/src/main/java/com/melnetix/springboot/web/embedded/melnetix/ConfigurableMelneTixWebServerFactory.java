/*
 * Adds MelneTix settings to the Tomcat-style factory contract that the servlet and reactive
 * factories share. Most setters do nothing at once: they register context customizers, lambdas
 * that run later against each context while the server is built, so the objects they capture are
 * read at that later time. Valves land in different pipelines: host valves go to the context's
 * parent, the semaphore to the engine, and remote filters and the method-denying authenticator to
 * the context itself. createWebServer ends the chain by naming the service and engine and wrapping
 * the container with the factory's port and shutdown mode.
 */
package com.melnetix.springboot.web.embedded.melnetix;

import com.melnetix.container.LifecycleListener;
import com.melnetix.container.Valve;
import com.melnetix.container.authenticator.NonLoginAuthenticator;
import com.melnetix.container.boot.ConfigurableTomcatWebServerFactory;
import com.melnetix.container.boot.TomcatConnectorCustomizer;
import com.melnetix.container.boot.TomcatContextCustomizer;
import com.melnetix.container.boot.TomcatProtocolHandlerCustomizer;
import com.melnetix.container.realm.NullRealm;
import com.melnetix.container.startup.ServletContainer;
import com.melnetix.container.valves.RemoteAddrValve;
import com.melnetix.container.valves.RemoteHostValve;
import com.melnetix.container.valves.SemaphoreValve;
import com.melnetix.springboot.autoconfigure.web.ServerProperties;
import com.melnetix.springboot.autoconfigure.web.properties.RemoteFilterConfigBean;
import com.melnetix.web.util.descriptor.web.SecurityCollection;
import com.melnetix.web.util.descriptor.web.SecurityConstraint;

import java.io.File;
import java.util.Collection;

import org.springframework.boot.web.server.Shutdown;
import org.springframework.util.StringUtils;

/**
 * {@link ConfigurableTomcatWebServerFactory} for the MelneTix servlet and reactive web server
 * factories, with the MelneTix settings they share.
 */
public interface ConfigurableMelneTixWebServerFactory extends ConfigurableTomcatWebServerFactory {

    /**
     * Name of the server's engine, which is also the domain of its MBeans.
     */
    String ENGINE_NAME = "MelneTix";

    void addContextLifecycleListeners(LifecycleListener... contextLifecycleListeners);

    Collection<TomcatConnectorCustomizer> getTomcatConnectorCustomizers();

    Collection<TomcatContextCustomizer> getTomcatContextCustomizers();

    Collection<TomcatProtocolHandlerCustomizer<?>> getTomcatProtocolHandlerCustomizers();

    /**
     * The MelneTix-named getters only return what the Tomcat-named getters return, so both names
     * reach the same customizers.
     */
    default Collection<TomcatConnectorCustomizer> getMelneTixConnectorCustomizers() {
        return getTomcatConnectorCustomizers();
    }

    default Collection<TomcatContextCustomizer> getMelneTixContextCustomizers() {
        return getTomcatContextCustomizers();
    }

    default Collection<TomcatProtocolHandlerCustomizer<?>> getMelneTixProtocolHandlerCustomizers() {
        return getTomcatProtocolHandlerCustomizers();
    }

    void setDocumentRoot(File documentRoot);

    /**
     * Hands the factory the {@code server.*} settings: the server listens on their port.
     */
    default void setServerProperties(ServerProperties serverProperties) {
        // Only the port is applied here; the header size, forwarded-header strategy, ssl and
        // melnetix settings are not read by this method.
        setPort(serverProperties.getPort());
    }

    default void addHostValves(Valve... valves) {
        // The valves are added when the customizer runs, in argument order, so the same valve
        // instances go into the parent pipeline of every context this customizer is applied to.
        addContextCustomizers((context) -> {
            for (Valve valve : valves) {
                context.getParent().getPipeline().addValve(valve);
            }
        });
    }

    default void setSemaphore(SemaphoreValve semaphore) {
        // Going through addEngineValves puts the semaphore in the engine pipeline, ahead of every
        // host and context below it.
        addEngineValves(semaphore);
    }

    /**
     * Refuses requests whose client address or host is not allowed with the filter's deny status.
     */
    default void setRemoteFilter(RemoteFilterConfigBean remoteFilter) {
        addContextCustomizers((context) -> {
            // A valve is added only when at least one of its allow or deny patterns is set, so a
            // filter with all four null adds nothing. The address valve and the host valve are
            // separate, share one deny status, and the address valve is added first.
            if (remoteFilter.getAllowAddr() != null || remoteFilter.getDenyAddr() != null) {
                RemoteAddrValve valve = new RemoteAddrValve();
                valve.setAllow(remoteFilter.getAllowAddr());
                valve.setDeny(remoteFilter.getDenyAddr());
                valve.setDenyStatus(remoteFilter.getDenyStatus());
                context.getPipeline().addValve(valve);
            }
            if (remoteFilter.getAllowHost() != null || remoteFilter.getDenyHost() != null) {
                RemoteHostValve valve = new RemoteHostValve();
                valve.setAllow(remoteFilter.getAllowHost());
                valve.setDeny(remoteFilter.getDenyHost());
                valve.setDenyStatus(remoteFilter.getDenyStatus());
                context.getPipeline().addValve(valve);
            }
        });
    }

    /**
     * Forbids the given comma-separated HTTP methods on every path of the context.
     */
    default void setNotAllowHttpMethods(String notAllowHttpMethods) {
        // Null, empty or whitespace-only input returns before any customizer is registered, so
        // nothing is forbidden.
        if (!StringUtils.hasText(notAllowHttpMethods)) {
            return;
        }
        addContextCustomizers((context) -> {
            SecurityCollection collection = new SecurityCollection();
            collection.addPattern("/*");
            for (String method : StringUtils.commaDelimitedListToStringArray(notAllowHttpMethods)) {
                // Each entry is trimmed and upper-cased, so " get, post" becomes GET and POST.
                collection.addMethod(method.trim().toUpperCase());
            }
            SecurityConstraint constraint = new SecurityConstraint();
            // An auth constraint with no roles added lets no user through, so a request with a
            // listed method on any path is refused.
            constraint.setAuthConstraint(true);
            constraint.addCollection(collection);
            context.addConstraint(constraint);
            // A realm already set on the context is kept; a NullRealm is set only when there is
            // none.
            if (context.getRealm() == null) {
                context.setRealm(new NullRealm());
            }
            // The authenticator enforces the constraint without any login step, so a listed method
            // is refused outright instead of being met with a login challenge.
            context.getPipeline().addValve(new NonLoginAuthenticator());
        });
    }

    /**
     * Names the service and the engine {@value #ENGINE_NAME} and wraps the server.
     */
    default MelneTixWebServer createWebServer(ServletContainer melneTix) {
        melneTix.getService().setName(ENGINE_NAME);
        melneTix.getEngine().setName(ENGINE_NAME);
        // Auto start is on for a port of zero or more, such as 0 or 8080, and off for a negative
        // port such as -1.
        return new MelneTixWebServer(melneTix, getPort() >= 0, getShutdown());
    }

    int getPort();

    Shutdown getShutdown();

}
