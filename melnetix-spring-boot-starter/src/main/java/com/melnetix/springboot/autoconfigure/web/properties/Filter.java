/*
 * Groups the CORS and remote-address filter settings into one object, marking both with
 * @NestedConfigurationProperty as nested groups for Spring Boot property binding.
 */
package com.melnetix.springboot.autoconfigure.web.properties;

import org.springframework.boot.context.properties.NestedConfigurationProperty;

public class Filter {

    @NestedConfigurationProperty
    private CorsFilterConfig cors = new CorsFilterConfig();

    /**
     * Final with no setter, so binding fills this existing instance in place; cors, by contrast,
     * can be replaced whole through setCors.
     */
    @NestedConfigurationProperty
    private final RemoteFilterConfigBean remote = new RemoteFilterConfigBean();

    public RemoteFilterConfigBean getRemote() {
        return remote;
    }

    public CorsFilterConfig getCors() {

        return cors;
    }

    public void setCors(CorsFilterConfig cors) {
        this.cors = cors;
    }
}
