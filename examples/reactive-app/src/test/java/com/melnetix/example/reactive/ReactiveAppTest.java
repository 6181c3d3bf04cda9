/*
 * Boots ReactiveApplication together with TestConfig on different command-line options and checks
 * the MelneTix reactive server through the JDK HttpClient. The checks cover gzip compression,
 * graceful shutdown, the console access log, TLS with HTTP/2 and the audit log file. A final test
 * checks that WebClient uses the MelneTix connector and applies the client mappers in @Order
 * sequence. Each test opens and closes its own context with start, reads its bound port with port
 * and sends requests with get. The only state shared between tests is the static client.
 */
package com.melnetix.example.reactive;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnetix.springboot.autoconfigure.web.twreactive.function.client.MelneTixReactorHttpClientMapper;
import com.melnetix.springboot.http.client.twreactive.MelneTixReactorClientHttpConnector;
import com.melnetix.springboot.web.embedded.twreactive.MelneTixReactiveWebServerFactory;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.server.Shutdown;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Captures console output so that a test can inspect what the access log printed.
 */
@ExtendWith(OutputCaptureExtension.class)
class ReactiveAppTest {

    static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    static ConfigurableApplicationContext start(String... args) {
        // TestConfig adds the /mapper-header endpoint and the two mapper beans on top of the
        // application's own beans.
        return new SpringApplicationBuilder(ReactiveApplication.class, TestConfig.class).run(args);
    }

    static int port(ConfigurableApplicationContext context) {
        return ((WebServerApplicationContext) context).getWebServer().getPort();
    }

    static HttpResponse<String> get(ConfigurableApplicationContext context, String path, String... headers)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port(context) + path));
        // headers must hold name and value strings in pairs, such as "Accept-Encoding", "gzip";
        // when none are given the builder call is skipped.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesOnTheReactorServerWithItsSettingsAndAccessLog(CapturedOutput output) throws Exception {
        // min-response-size=1B makes even the short "hello flux" body large enough to compress,
        // and mime-types limits gzip to the text/plain that the String handlers return.
        try (ConfigurableApplicationContext context = start("--server.port=0", "--server.address=127.0.0.1",
                "--server.compression.enabled=true", "--server.compression.min-response-size=1B",
                "--server.compression.mime-types=text/plain", "--server.shutdown=graceful",
                "--server.melnetix.accesslog.enabled=true")) {
            assertThat(get(context, "/hello?name=flux").body()).isEqualTo("hello flux");
            // Only this request sends Accept-Encoding: gzip, so only its answer is compressed; the
            // test reads just the header, because the JDK client does not decompress.
            assertThat(get(context, "/hello", "Accept-Encoding", "gzip").headers().firstValue("Content-Encoding"))
                    .hasValue("gzip");
            assertThat(context.getBean(MelneTixReactiveWebServerFactory.class).getShutdown()).isEqualTo(Shutdown.GRACEFUL);
            assertThat(((WebServerApplicationContext) context).getWebServer().getClass().getName())
                    .isEqualTo("org.springframework.boot.web.embedded.twreactor.NettyWebServer");
        }
        // The access log goes to the console through the AccessLog logger; the entry for the first
        // request shows its quoted request line and status 200.
        assertThat(output).contains("reactor.tongweb.http.server.AccessLog").contains("\"GET /hello?name=flux HTTP/1.1\" 200");
    }

    @Test
    void sslAndHttp2ReachTheServer(@TempDir Path dir) throws Exception {
        Path keyStore = dir.resolve("server.p12");
        // keytool from the running JDK creates a PKCS12 RSA key pair with a localhost SAN, valid
        // for two days. inheritIO sends keytool's output to the test log, and an exit code of zero
        // means the store was written.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit")
                .inheritIO().start();
        assertThat(keytool.waitFor()).isZero();
        try (ConfigurableApplicationContext context = start("--server.port=0", "--server.http2.enabled=true",
                "--server.ssl.key-store=" + keyStore, "--server.ssl.key-store-password=changeit",
                "--server.ssl.key-store-type=PKCS12")) {
            // Loading the same key store as the trust store makes the client trust the self-signed
            // certificate. The URL uses localhost so that the host name matches the certificate's
            // SAN.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
                trusted.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            // The client asks for HTTP/2 over TLS; the version assertion shows the server agreed
            // to h2 and did not fall back to HTTP/1.1.
            HttpResponse<String> response = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_2)
                    .build().send(HttpRequest.newBuilder(URI.create("https://localhost:" + port(context) + "/hello")).build(),
                            HttpResponse.BodyHandlers.ofString());
            assertThat(response.body()).isEqualTo("hello world");
            assertThat(response.version()).isEqualTo(HttpClient.Version.HTTP_2);
        }
    }

    @Test
    void auditLogRecordsStartAndStopUnlessDisabled(@TempDir Path dir) throws Exception {
        // The audit log is a file named audit.log in the configured directory; while the context
        // runs, it holds a single line ending in " start".
        try (ConfigurableApplicationContext context = start("--server.port=0", "--server.melnetix.audit-log.path=" + dir)) {
            assertThat(Files.readAllLines(dir.resolve("audit.log"))).singleElement().asString().endsWith(" start");
        }
        // After close, the same file has a second line ending with the OS user name and " stop".
        List<String> lines = Files.readAllLines(dir.resolve("audit.log"));
        assertThat(lines).hasSize(2);
        assertThat(lines.get(1)).endsWith(System.getProperty("user.name") + " stop");
        Path off = dir.resolve("off");
        // This context starts and closes at once with enable=false, and no audit.log may appear
        // even though a path is set.
        start("--server.port=0", "--server.melnetix.audit-log.path=" + off, "--server.melnetix.audit-log.enable=false").close();
        assertThat(off.resolve("audit.log")).doesNotExist();
    }

    @Test
    void webClientGoesThroughTheMelneTixConnectorWithTheMappersInOrder() throws Exception {
        try (ConfigurableApplicationContext context = start("--server.port=0")) {
            // The context's ClientHttpConnector bean must be the MelneTix connector; the
            // WebClient.Builder taken from the context is then used to reach this server.
            assertThat(context.getBean(ClientHttpConnector.class)).isInstanceOf(MelneTixReactorClientHttpConnector.class);
            String headers = context.getBean(WebClient.Builder.class).build().get()
                    .uri("http://127.0.0.1:" + port(context) + "/mapper-header").retrieve().bodyToMono(String.class)
                    .block(Duration.ofSeconds(10));
            // The endpoint joins every X-Mapper value it received. "first,second" shows that both
            // mappers ran and that they ran in @Order sequence, 1 before 2, even though
            // secondMapper is declared first.
            assertThat(headers).isEqualTo("first,second");
        }
    }

    @Configuration(proxyBeanMethods = false)
    @RestController
    static class TestConfig {

        @GetMapping("/mapper-header")
        String mapperHeader(@RequestHeader("X-Mapper") List<String> values) {
            return String.join(",", values);
        }

        @Bean
        @Order(2)
        MelneTixReactorHttpClientMapper secondMapper() {
            return (client) -> client.headers((headers) -> headers.add("X-Mapper", "second"));
        }

        @Bean
        @Order(1)
        MelneTixReactorHttpClientMapper firstMapper() {
            return (client) -> client.headers((headers) -> headers.add("X-Mapper", "first"));
        }

    }

}
