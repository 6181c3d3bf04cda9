/*
 * Starts the servlet example with a PKCS12 key store made by TlsTest and with the SSL
 * implementation name set to the GM adaptor class. It then reads the connector's protocol handler
 * to check that this name and the key store path reached it. Finally it fetches /hello over HTTPS.
 * The test needs the adaptor class on the classpath.
 */
package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnetix.connector.http11.Http11NioProtocol;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs with the melnetix-gmssl jar added to the application's classpath (its own surefire run).
 */
class GmsslTest {

    static final String GM_IMPLEMENTATION = "com.melnetix.gmssl.adaptor.GMJSSEImplementation";

    @Test
    void gmsslConfigSwitchesTheConnectorToTheGmImplementationAndKeyStore(@TempDir Path dir) throws Exception {
        Path keyStore = TlsTest.createKeyStore(dir);
        try (ConfigurableApplicationContext context = Apps.start("--server.ssl.key-store=" + keyStore,
                "--server.ssl.key-store-password=changeit", "--server.ssl.key-store-type=PKCS12",
                "--server.ssl.implementation-name=" + GM_IMPLEMENTATION)) {
            Http11NioProtocol protocol = (Http11NioProtocol) Apps.melneTix(context).getConnector().getProtocolHandler();
            assertThat(protocol.getSslImplementationName()).isEqualTo(GM_IMPLEMENTATION);
            // Only the first SSL host config and its first certificate are checked, and the stored
            // key store path must equal the exact string passed in.
            assertThat(protocol.findSslHostConfigs()[0].getCertificates().iterator().next().getCertificateKeystoreFile())
                    .isEqualTo(keyStore.toString());
            assertThat(TlsTest.getOverHttps(keyStore, Apps.port(context), "/hello?name=gm")).isEqualTo("hello gm");
        }
    }

}
