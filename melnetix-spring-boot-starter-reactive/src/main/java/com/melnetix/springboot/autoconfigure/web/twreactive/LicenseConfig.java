/*
 * Holds the license validation settings as a mutable bean that property binding fills through its
 * setters, and MelneTixConfig creates one as its license field. Callers read the chosen validation
 * type, the path, the IP and public key strings, SSL settings and three Boolean flags. Nothing
 * here checks that the values agree with each other or with the chosen type.
 */
package com.melnetix.springboot.autoconfigure.web.twreactive;

import com.melnetix.commons.license.bean.cfg.Ssl;

import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Binds the license validation settings that sit under MelneTixConfig's license. By default
 * validation is by file, and the string settings start empty rather than null.
 */
public class LicenseConfig {
    /**
     * One of MelneTixConfig.LicenseValidateType: FILE, REMOTE or ACTIVE.
     */
    @NestedConfigurationProperty
    private MelneTixConfig.LicenseValidateType type = MelneTixConfig.LicenseValidateType.FILE;

    /**
     * A primitive, so it reads false when unset and can never be null.
     */
    private boolean sslEnabled = false;


    private String path = "";

    private String licenseIps = "";

    private String licensePublicKey = "";

    /**
     * Has no default, so getSsl returns null until a value is bound or set.
     */
    @NestedConfigurationProperty
    private Ssl ssl;

    /**
     * These three flags are Boolean wrappers, so a setter can store null, and unboxing such a
     * value into boolean throws NullPointerException.
     */
    private Boolean isSync = true;

    private Boolean isPrintLicenseEx =false;

    private Boolean isPrintLicenseVersion = true;

    public Boolean isPrintLicenseVersion() {
        return isPrintLicenseVersion;
    }

    public void setPrintLicenseVersion(Boolean printLicenseVersion) {
        isPrintLicenseVersion = printLicenseVersion;
    }

    public Boolean isPrintLicenseEx() {
        return isPrintLicenseEx;
    }

    public void setPrintLicenseEx(Boolean printLicenseEx) {
        isPrintLicenseEx = printLicenseEx;
    }

    public String getLicenseIps() {
        return licenseIps;
    }


    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getLicensePublicKey() {
        return licensePublicKey;
    }

    public void setLicensePublicKey(String licensePublicKey) {
        this.licensePublicKey = licensePublicKey;
    }

    public void setLicenseIps(String licenseIps) {
        this.licenseIps = licenseIps;
    }

    public MelneTixConfig.LicenseValidateType getType() {
        return type;
    }

    public void setType(MelneTixConfig.LicenseValidateType type) {
        this.type = type;
    }



    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }



    public Ssl getSsl() {
        return ssl;
    }

    public void setSsl(Ssl ssl) {
        this.ssl = ssl;
    }

    public Boolean isSync() {
        return isSync;
    }

    public void setSync(Boolean sync) {
        isSync = sync;
    }
}
