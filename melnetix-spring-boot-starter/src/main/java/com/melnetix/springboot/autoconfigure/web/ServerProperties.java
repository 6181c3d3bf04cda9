/*
 * Holds the server.* settings that Spring Boot binds through the setters: the port, the maximum
 * HTTP header size, the forwarded-header strategy and the nested SSL settings. The melnetix group
 * has no setter, so its keys are bound into the instance already held. Keys under server that
 * match no property are skipped rather than failing the binding.
 */
package com.melnetix.springboot.autoconfigure.web;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.boot.web.server.Ssl;

/**
 * The {@code server.*} settings that the MelneTix servlet starter reads, with its own settings
 * under {@code server.melnetix}.
 */
@ConfigurationProperties(prefix = "server", ignoreUnknownFields = true)
public class ServerProperties {

    /**
     * Defaults to 8080 when server.port is not set; createWebServer in the factory turns off auto
     * start only for a negative port.
     */
    private Integer port = 8080;
    /**
     * Stays null unless server.max-http-header-size is bound.
     */
    private Integer maxHttpHeaderSize;
    private ForwardHeadersStrategy forwardHeadersStrategy;
    @NestedConfigurationProperty
    private Ssl ssl;
    /**
     * Final and created here, so it is never null and Spring binds server.melnetix.* into this
     * same object through the getter.
     */
    private final MelneTixConfig melnetix = new MelneTixConfig();

    public Integer getPort() {
        return this.port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getMaxHttpHeaderSize() {
        return this.maxHttpHeaderSize;
    }

    public void setMaxHttpHeaderSize(Integer maxHttpHeaderSize) {
        this.maxHttpHeaderSize = maxHttpHeaderSize;
    }

    public ForwardHeadersStrategy getForwardHeadersStrategy() {
        return this.forwardHeadersStrategy;
    }

    public void setForwardHeadersStrategy(ForwardHeadersStrategy forwardHeadersStrategy) {
        this.forwardHeadersStrategy = forwardHeadersStrategy;
    }

    public Ssl getSsl() {
        return this.ssl;
    }

    public void setSsl(Ssl ssl) {
        this.ssl = ssl;
    }

    public MelneTixConfig getMelnetix() {
        return this.melnetix;
    }

    /**
     * How forwarded headers are handled; {@code NATIVE} lets the server's remote IP valve apply them.
     */
    public enum ForwardHeadersStrategy {

        NATIVE,

        FRAMEWORK,

        NONE

    }
}
