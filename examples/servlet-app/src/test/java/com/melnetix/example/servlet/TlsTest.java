/*
 * Checks HTTPS end to end. It makes a throwaway PKCS12 key store with the JDK keytool and starts
 * the app with server.ssl settings pointing at it. It then fetches /hello with an HTTP client that
 * trusts only that store.
 */
package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

class TlsTest {

    @Test
    void serverSslServesHttpsFromTheKeyStore(@TempDir Path dir) throws Exception {
        Path keyStore = createKeyStore(dir);
        try (ConfigurableApplicationContext context = Apps.start("--server.ssl.key-store=" + keyStore,
                "--server.ssl.key-store-password=changeit", "--server.ssl.key-store-type=PKCS12")) {
            // The client trusts only this store, so getting the body back proves that the server
            // used this key store.
            assertThat(getOverHttps(keyStore, Apps.port(context), "/hello?name=tls")).isEqualTo("hello tls");
        }
    }

    /**
     * A PKCS12 key store with a self-signed certificate for localhost, password {@code changeit}.
     */
    static Path createKeyStore(Path dir) throws Exception {
        Path keyStore = dir.resolve("server.p12");
        // Runs keytool from the current JVM's java.home. The SAN entry for localhost lets hostname
        // verification pass when the client connects to localhost, and -validity 2 keeps the
        // certificate valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero exit code means no key store was made, so the test fails here.
        assertThat(keytool.waitFor()).isZero();
        return keyStore;
    }

    /**
     * The body of a GET over HTTPS, trusting only the certificate of the given key store.
     */
    static String getOverHttps(Path keyStore, int port, String path) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers are given, since the client presents no certificate; a null random
        // source takes the default.
        ssl.init(null, trust.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).build().send(
                HttpRequest.newBuilder(URI.create("https://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

}
