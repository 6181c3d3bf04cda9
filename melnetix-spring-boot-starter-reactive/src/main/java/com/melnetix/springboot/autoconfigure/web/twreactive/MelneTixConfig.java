/*
 * Roots the starter's nested settings for license validation, audit logging and access logging,
 * each created eagerly so that a getter returns a default object before anything is bound.
 * LicenseValidateType pairs each validation mode with its lowercase name.
 */
package com.melnetix.springboot.autoconfigure.web.twreactive;

import com.melnetix.springboot.autoconfigure.web.properties.AuditLog;

import org.springframework.boot.context.properties.NestedConfigurationProperty;

public class MelneTixConfig {

    @NestedConfigurationProperty
    private LicenseConfig license = new LicenseConfig();

    @NestedConfigurationProperty
    private AuditLog auditLog = new AuditLog();


    private Accesslog accesslog = new Accesslog();


    /**
     * license验证的方式：file、remote、active
     */
    public static enum LicenseValidateType {
        FILE("file"),
        REMOTE("remote"),
        ACTIVE("active");

        private final String validateType;

        LicenseValidateType(String validateType) {
            this.validateType = validateType;
        }

        /**
         * Returns the lowercase name passed to the constructor, for example FILE gives "file".
         */
        public String getValidateType() {
            return validateType;
        }

    }

    public LicenseConfig getLicense() {
        return license;
    }

    public void setLicense(LicenseConfig license) {
        this.license = license;
    }

    public AuditLog getAuditLog() {
        return auditLog;
    }

    public void setAuditLog(AuditLog auditLog) {
        this.auditLog = auditLog;
    }

    public Accesslog getAccesslog() {
        return accesslog;
    }

    public void setAccesslog(Accesslog accesslog) {
        this.accesslog = accesslog;
    }

    public static class Accesslog {
        /**
         * Access logging stays off until it is explicitly enabled.
         */
        private boolean enabled = false;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

    }
}
