/*
 * End-to-end tests of the server.melnetix settings. Each test starts the example application with
 * command-line arguments through Apps, sends real HTTP requests to its port, and checks the
 * responses, the files written or the live connector, engine and context objects. Contexts are
 * closed before the next start, mostly by try-with-resources. Some checks, such as the access log
 * contents or the stop line of the audit log, run only after that close. ServerSettingsRulesTest
 * shares the constant and the preflight helper.
 */
package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatException;

import com.melnetix.connector.http11.Http11NioProtocol;
import com.melnetix.container.Context;
import com.melnetix.container.connector.Connector;
import com.melnetix.container.valves.ValveBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * One test a {@code server.melnetix.*} job, each on the running example application.
 */
class ServerSettingsTest {

    /**
     * Excludes Spring Boot's error-page auto-configuration, so a 404 body comes from the server's
     * error report valve rather than Spring's error page.
     */
    static final String NO_SPRING_ERROR_PAGES =
            "--spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration";

    @Test
    void accessLogWritesOneLinePerRequest(@TempDir Path dir) throws Exception {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.accesslog.enabled=true",
                "--server.melnetix.accesslog.directory=" + dir, "--server.melnetix.accesslog.prefix=requests",
                "--server.melnetix.accesslog.suffix=.txt", "--server.melnetix.accesslog.file-date-format=",
                "--server.melnetix.accesslog.pattern=%m %U %s", "--server.melnetix.accesslog.ascii-to-native=true")) {
            // One success and one 404 should give exactly two log lines, in order.
            Apps.get(context, "/hello?name=log");
            Apps.get(context, "/missing");
        }
        // Read after the close. With an empty file-date-format the name is just prefix plus
        // suffix, requests.txt. The pattern %m %U %s gives method, path without query, and status,
        // so /hello?name=log logs as GET /hello 200.
        assertThat(Files.readAllLines(dir.resolve("requests.txt"))).containsExactly("GET /hello 200", "GET /missing 404");
        // ascii-to-native ends up in a static flag of ValveBase, so it is checked on the class,
        // not through the context.
        assertThat(ValveBase.isAsciiToNative()).isTrue();
    }

    @Test
    void errorReportValvesRenderErrors() throws Exception {
        try (ConfigurableApplicationContext context = Apps.start(NO_SPRING_ERROR_PAGES,
                "--server.melnetix.json-error-report-valve.enabled=true")) {
            HttpResponse<String> response = Apps.get(context, "/missing");
            assertThat(response.statusCode()).isEqualTo(404);
            // The JSON valve answers the 404 with a JSON object body.
            assertThat(response.body()).startsWith("{").contains("\"Status Report\"");
        }
        try (ConfigurableApplicationContext context = Apps.start(NO_SPRING_ERROR_PAGES,
                "--server.melnetix.error-report-valve.enabled=true",
                "--server.melnetix.error-report-valve.show-server-info=true")) {
            // show-server-info=true adds the server-info string to the HTML report; the default
            // report in the last block must not have it.
            assertThat(Apps.get(context, "/missing").body()).contains("HTTP Status 404").contains("Apache Tomcat/");
        }
        try (ConfigurableApplicationContext context = Apps.start(NO_SPRING_ERROR_PAGES,
                "--server.melnetix.customized-error-report-valve.type=" + PlainErrorValve.class.getName())) {
            // A customized type uses the named class, here PlainErrorValve, so the whole body is
            // plain 404.
            assertThat(Apps.get(context, "/missing").body()).isEqualTo("plain 404");
        }
        try (ConfigurableApplicationContext context = Apps.start(NO_SPRING_ERROR_PAGES)) {
            // With no valve setting, the default report still names the status but carries no
            // server-info string.
            assertThat(Apps.get(context, "/missing").body()).contains("HTTP Status 404").doesNotContain("Apache Tomcat/");
        }
    }

    @Test
    void forwardedHeadersBecomeTheRemoteAddressAndScheme() throws Exception {
        try (ConfigurableApplicationContext context = Apps.start("--server.forward-headers-strategy=native")) {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + Apps.port(context) + "/remote"))
                    .header("X-Forwarded-For", "203.0.113.9").header("X-Forwarded-Proto", "https").build();
            // The native strategy makes X-Forwarded-For the remote address and X-Forwarded-Proto
            // the scheme, which /remote echoes back.
            assertThat(Apps.CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body())
                    .isEqualTo("203.0.113.9 https");
        }
    }

    @Test
    void remoteAddressFilterRefusesDeniedClients() throws Exception {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.filter.remote.enabled=true",
                "--server.melnetix.filter.remote.deny-addr=127\\.0\\.0\\.1|0:0:0:0:0:0:0:1")) {
            assertThat(Apps.get(context, "/hello").statusCode()).isEqualTo(403);
        }
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.filter.remote.enabled=true",
                "--server.melnetix.filter.remote.allow-addr=10\\.0\\.0\\.1", "--server.melnetix.filter.remote.deny-status=429")) {
            assertThat(Apps.get(context, "/hello").statusCode()).isEqualTo(429);
        }
    }

    @Test
    void corsFilterAnswersPreflightsWithTheConfiguredPolicy() throws Exception {
        // An empty URL pattern setting maps the filter to /*.
        for (String urlPatterns : new String[] { "/hello", "" }) {
            // Both the explicit /hello pattern and the empty one must let the filter see the
            // preflight to /hello.
            try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.filter.cors.enabled=true",
                    "--server.melnetix.filter.cors.allowed-origins=http://app.example",
                    "--server.melnetix.filter.cors.preflight-max-age=60",
                    "--server.melnetix.filter.cors.url-patterns=" + urlPatterns)) {
                HttpResponse<String> response = Apps.CLIENT.send(preflight(context, "http://app.example"),
                        HttpResponse.BodyHandlers.ofString());
                assertThat(response.headers().firstValue("Access-Control-Allow-Origin")).hasValue("http://app.example");
                // preflight-max-age=60 comes back unchanged as the Max-Age header.
                assertThat(response.headers().firstValue("Access-Control-Max-Age")).hasValue("60");
            }
        }
    }

    /**
     * Builds a CORS preflight: OPTIONS to /hello with an Origin header and
     * Access-Control-Request-Method GET.
     */
    static HttpRequest preflight(ConfigurableApplicationContext context, String origin) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + Apps.port(context) + "/hello"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", origin)
                .header("Access-Control-Request-Method", "GET").build();
    }

    @Test
    void semaphoreLimitsConcurrentRequestsAndStuckThreadsAreInterrupted() throws Exception {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.semaphore.enabled=true",
                "--server.melnetix.semaphore.concurrency=1", "--server.melnetix.semaphore.block=false")) {
            // With one permit and block=false, a second request arriving while /slow holds the
            // permit is not queued.
            CompletableFuture<HttpResponse<String>> slow = Apps.CLIENT.sendAsync(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + Apps.port(context) + "/slow?ms=2000")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Gives the slow request time to take the permit before the next request is sent.
            Thread.sleep(500);
            // The rejected request comes back with an empty body.
            assertThat(Apps.get(context, "/hello").body()).isEmpty();
            assertThat(slow.get().body()).isEqualTo("done");
            // Once the slow request has finished and released the permit, requests pass again.
            assertThat(Apps.get(context, "/hello").statusCode()).isEqualTo(200);
        }
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.stuck-thread-detection.threshold=1",
                "--server.melnetix.stuck-thread-detection.interrupt-thread-threshold=1",
                "--server.melnetix.background-processor-delay=1s")) {
            // With thresholds of 1 and a background-processor delay of 1s, the stuck-thread check
            // interrupts the 30000 ms sleep long before it ends, so /slow answers interrupted.
            assertThat(Apps.get(context, "/slow?ms=30000").body()).isEqualTo("interrupted");
        }
    }

    @Test
    void auditLogRecordsStartAndStop(@TempDir Path dir) throws Exception {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.audit-log.path=" + dir)) {
            // While the server runs, the audit log holds only the start line, ending with the OS
            // user name.
            assertThat(Files.readAllLines(dir.resolve("audit.log"))).singleElement().asString()
                    .endsWith(System.getProperty("user.name") + " start");
        }
        // The close appends the stop line, so there are now two lines.
        List<String> lines = Files.readAllLines(dir.resolve("audit.log"));
        assertThat(lines).hasSize(2);
        // The stop line is a date, a time to milliseconds, one non-space token, then stop.
        assertThat(lines.get(1)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\S+ stop");
    }

    @Test
    void securityListenerRefusesACheckedUserAndAllowsAnother() {
        String user = System.getProperty("user.name");
        // Listing the current OS user as checked makes startup throw; close runs only if start
        // returned.
        assertThatException().isThrownBy(() -> Apps.start("--server.melnetix.security-listener.enabled=true",
                "--server.melnetix.security-listener.checked-os-users=" + user).close());
        // With only remove-root-user set, the same user may start, and the context is closed at
        // once.
        Apps.start("--server.melnetix.security-listener.enabled=true",
                "--server.melnetix.security-listener.remove-root-user=true").close();
    }

    @Test
    void staticFilesOfTheContextRootComeBeforeTheClasspath(@TempDir Path docBase) throws Exception {
        // This file exists only in the context root, while /only-on-classpath.txt must still come
        // from the classpath, so both sources are served.
        Files.writeString(docBase.resolve("greeting.txt"), "from the context root");
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.doc-base-path=" + docBase,
                "--server.melnetix.resource.allow-caching=false", "--server.melnetix.resource.cache-ttl=7s")) {
            assertThat(Apps.get(context, "/greeting.txt").body()).isEqualTo("from the context root");
            assertThat(Apps.get(context, "/only-on-classpath.txt").body()).isEqualTo("from the classpath");
            // The host's first child is taken as the root context; its resources must carry the
            // cache settings, with 7s read back as 7000 ms.
            Context root = (Context) Apps.melneTix(context).getHost().findChildren()[0];
            assertThat(root.getResources().isCachingAllowed()).isFalse();
            assertThat(root.getResources().getCacheTtl()).isEqualTo(7000);
        }
    }

    @Test
    void notAllowedHttpMethodsAreRefused() throws Exception {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.not-allow-http-methods=TRACE,OPTIONS")) {
            // The setting is a comma list; OPTIONS gets 403 while GET still passes.
            assertThat(Apps.send(context, "OPTIONS", "/hello").statusCode()).isEqualTo(403);
            assertThat(Apps.get(context, "/hello").statusCode()).isEqualTo(200);
        }
        try (ConfigurableApplicationContext context = Apps.start()) {
            // Without the setting, OPTIONS is answered normally with 200.
            assertThat(Apps.send(context, "OPTIONS", "/hello").statusCode()).isEqualTo(200);
        }
    }

    @Test
    void socketAndProtocolOptionsReachTheConnector() throws Exception {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.socket.rx-buf-size=65536",
                "--server.melnetix.socket.so-timeout=4000", "--server.melnetix.keep-alive-timeout=7s",
                "--server.melnetix.max-keep-alive-requests=3", "--server.melnetix.max-http-form-post-size=1000",
                "--server.melnetix.relaxed-path-chars=[,]", "--server.melnetix.relaxed-query-chars=|",
                "--server.melnetix.selector-timeout=2000", "--server.melnetix.use-keep-alive-response-header=false",
                "--server.melnetix.tcp-no-delay=false", "--server.melnetix.max-swallow-size=1MB",
                "--server.melnetix.max-parameter-count=99", "--server.melnetix.max-threads=0",
                "--server.melnetix.disable-upload-timeout=false", "--server.melnetix.connection-upload-timeout=61s",
                "--server.melnetix.connection-linger=3s")) {
            Connector connector = Apps.melneTix(context).getConnector();
            Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
            // Socket options are read back as strings through the connector's property names.
            assertThat(connector.getProperty("socket.rxBufSize")).isEqualTo("65536");
            assertThat(connector.getProperty("socket.soTimeout")).isEqualTo("4000");
            // 7s becomes 7000 ms.
            assertThat(protocol.getKeepAliveTimeout()).isEqualTo(7000);
            assertThat(protocol.getMaxKeepAliveRequests()).isEqualTo(3);
            assertThat(connector.getMaxPostSize()).isEqualTo(1000);
            // The list of [ and ] is joined into the string [].
            assertThat(protocol.getRelaxedPathChars()).isEqualTo("[]");
            assertThat(protocol.getRelaxedQueryChars()).isEqualTo("|");
            assertThat(protocol.getSelectorTimeout()).isEqualTo(2000);
            assertThat(protocol.getUseKeepAliveResponseHeader()).isFalse();
            assertThat(protocol.getTcpNoDelay()).isFalse();
            // 1MB is 1024 times 1024, that is 1048576 bytes.
            assertThat(protocol.getMaxSwallowSize()).isEqualTo(1024 * 1024);
            assertThat(connector.getMaxParameterCount()).isEqualTo(99);
            // max-threads=0 still reads back as 5, as 50 does in ServletAppTest.
            assertThat(protocol.getMaxThreads()).isEqualTo(5);
            assertThat(protocol.getDisableUploadTimeout()).isFalse();
            // 3s becomes 3, a count of seconds.
            assertThat(protocol.getConnectionLinger()).isEqualTo(3);
        }
    }

}
