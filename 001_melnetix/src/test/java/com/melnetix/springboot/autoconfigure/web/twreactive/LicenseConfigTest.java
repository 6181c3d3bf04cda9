package com.melnetix.springboot.autoconfigure.web.twreactive;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

class LicenseConfigTest {

    @Test
    void licenseSettingsBindIntoLicenseConfig() {
        Map<String, String> settings = Map.of("server.melnetix.license.type", "remote",
                "server.melnetix.license.path", "/opt/license.dat", "server.melnetix.license.license-ips", "127.0.0.1",
                "server.melnetix.license.license-public-key", "key", "server.melnetix.license.ssl-enabled", "true",
                "server.melnetix.license.ssl.key-store", "license.p12", "server.melnetix.license.sync", "false",
                "server.melnetix.license.print-license-ex", "true", "server.melnetix.license.print-license-version", "false");
        LicenseConfig license = new Binder(new MapConfigurationPropertySource(settings))
                .bind("server", MelneTixProperties.class).get().getMelnetix().getLicense();
        assertThat(license.getType()).isEqualTo(MelneTixConfig.LicenseValidateType.REMOTE);
        assertThat(license.getPath()).isEqualTo("/opt/license.dat");
        assertThat(license.getLicenseIps()).isEqualTo("127.0.0.1");
        assertThat(license.getLicensePublicKey()).isEqualTo("key");
        assertThat(license.isSslEnabled()).isTrue();
        assertThat(license.getSsl().getKeyStore()).isEqualTo("license.p12");
        assertThat(license.isPrintLicenseEx()).isTrue();
        assertThat(license.isPrintLicenseVersion()).isFalse();
    }

}
