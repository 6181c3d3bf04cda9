/*
 * Holds two IP-list strings, one for access and one for blocking, bound under the "management"
 * prefix.
 */
package com.melnetix.springboot.autoconfigure.web.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "management")
public class ManageWebProperties {

    /**
     * The trailing colon gives an empty-string default, so the field is "" rather than null when
     * the property is absent.
     */
    @Value("${management.access.iplist:}")
    private String accessIpList;

    /**
     * Same empty-string default as the access list.
     */
    @Value("${management.blocked.iplist:}")
    private String blockedIpList;

    public String getAccessIpList() {
        return accessIpList;
    }

    public void setAccessIpList(String accessIpList) {
        this.accessIpList = accessIpList;
    }

    public String getBlockedIpList() {
        return blockedIpList;
    }

    public void setBlockedIpList(String blockedIpList) {
        this.blockedIpList = blockedIpList;
    }

}
