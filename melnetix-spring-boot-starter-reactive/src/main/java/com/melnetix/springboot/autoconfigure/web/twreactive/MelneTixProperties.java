/*
 * Binds the server.* keys for the MelneTix reactor server; ignoreUnknownFields lets server.* keys
 * that this class lacks bind elsewhere without failing here.
 */
package com.melnetix.springboot.autoconfigure.web.twreactive;

import com.melnetix.springboot.web.server.Shutdown;

import java.net.InetAddress;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.boot.web.server.Compression;
import org.springframework.boot.web.server.Http2;
import org.springframework.boot.web.server.Ssl;

/**
 * The {@code server.*} settings of the MelneTix reactor server, with its own settings under
 * {@code server.melnetix}.
 */
@ConfigurationProperties(prefix = "server", ignoreUnknownFields = true)
public class MelneTixProperties {

    /**
     * A wrapper type, so null means no port was configured, which is distinct from 0.
     */
    private Integer port;
    private InetAddress address;
    /**
     * Ssl starts null and exists only once ssl keys are bound or the setter is called, unlike
     * compression and http2, which are created here.
     */
    @NestedConfigurationProperty
    private Ssl ssl;
    @NestedConfigurationProperty
    private Compression compression = new Compression();
    @NestedConfigurationProperty
    private Http2 http2 = new Http2();
    /**
     * Defaults to GRACEFUL of the MelneTix Shutdown type, not Spring's own enum.
     */
    private Shutdown shutdown = Shutdown.GRACEFUL;
    /**
     * Final with no setter: the binder fills the server.melnetix.* keys into this existing object
     * through the getter, so the getter never returns null.
     */
    private final MelneTixConfig melnetix = new MelneTixConfig();

    public Integer getPort() {
        return this.port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public Ssl getSsl() {
        return this.ssl;
    }

    public void setSsl(Ssl ssl) {
        this.ssl = ssl;
    }

    public Compression getCompression() {
        return this.compression;
    }

    public void setCompression(Compression compression) {
        this.compression = compression;
    }

    public Http2 getHttp2() {
        return this.http2;
    }

    public void setHttp2(Http2 http2) {
        this.http2 = http2;
    }

    public Shutdown getShutdown() {
        return this.shutdown;
    }

    public void setShutdown(Shutdown shutdown) {
        this.shutdown = shutdown;
    }

    public MelneTixConfig getMelnetix() {
        return this.melnetix;
    }
}
