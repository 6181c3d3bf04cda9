/*
 * Starts one servlet application for the whole class with a 1000 ms slow-request threshold, server
 * info shown and a second connector. The tests scrape /actuator/monitorprometheus and other
 * actuator endpoints through Apps. scrape fetches the Prometheus text, and value pulls one sample
 * out of it. Counters keep rising across tests, so the timing test compares values before and
 * after its own requests. Only the group-switch test starts a second context of its own.
 */
package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The monitor starter on the example application. The first server of the JVM owns the MBean
 * domain MelneTix that the monitor reads, so it is started once for the class.
 */
class MonitorTest {

    /**
     * Shared by every test and closed once in stop; its counters accumulate across tests.
     */
    static ConfigurableApplicationContext app;

    @BeforeAll
    static void start() {
        // With two connectors, one of them still stands for the connector and thread pool groups.
        app = Apps.start("--management.monitor.slow-request-time=1000",
                "--server.melnetix.actuator-monitor.show-server-info=true", "--test.second-connector=true");
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    static String scrape(ConfigurableApplicationContext context) throws Exception {
        return Apps.get(context, "/actuator/monitorprometheus").body();
    }

    @Test
    void monitorPrometheusShowsTheJvmAndMelneTixGroups() throws Exception {
        // Sends one request first so that the request counters have at least one entry before the
        // scrape.
        Apps.get(app, "/hello");
        String body = scrape(app);
        assertThat(body).contains("jvm_memory_used_bytes{area=\"heap\"", "jvm_buffer_memory_used_bytes",
                "jvm_gc_memory_allocated_bytes", "jvm_gcinfo", "jvm_threads_live_threads", "jvm_classes_loaded",
                "compilation_totalCompilationTime", "melnetix_runtime_vmName", "system_cpu_count", "process_cpu_usage",
                "process_uptime_seconds", "process_files_open_files", "melnetix_server_serverInfo",
                "melnetix_threads_maxThreads", "melnetix_global_request_requestCount", "melnetix_webmodule_requestCount",
                "melnetix_manager_session", "melnetix_loader_loaderClass", "melnetix_WebSourceRoot_cache_hitCount",
                "tomcat_sessions_active_current_sessions");
        // The serverNumber label must be digits separated by at least one dot.
        assertThat(body).containsPattern("melnetix_server_serverNumber=\"\\d+(\\.\\d+)+\"");
        // At least two jvm_gcinfo_garbageCount series must be present, not just one.
        assertThat(body.lines().filter((line) -> line.startsWith("jvm_gcinfo_garbageCount{"))).hasSizeGreaterThan(1);
    }

    @Test
    void prometheusMetricsShowsTheApplicationAndTheMonitorMeters() throws Exception {
        Apps.get(app, "/hello");
        assertThat(Apps.get(app, "/actuator/prometheusmetrics").body())
                .contains("http_server_requests_count{", "uri=\"/hello\"", "melnetix_request_timer_seconds_count");
    }

    @Test
    void requestsAreTimedAndSlowOnesCounted() throws Exception {
        // Baselines are read first, because earlier tests have already raised both counters.
        double requests = value(scrape(app), "melnetix_request_timer_seconds_count");
        double slow = value(scrape(app), "melnetix_request_slow_count_total");
        Apps.get(app, "/hello");
        // Four requests side by side, each well under the threshold of 1000 ms.
        HttpRequest fast = HttpRequest.newBuilder(URI.create("http://localhost:" + Apps.port(app) + "/slow?ms=600")).build();
        // All four 600 ms requests are sent before any is joined, so they run side by side; each
        // stays under the 1000 ms slow threshold.
        IntStream.range(0, 4).mapToObj((i) -> Apps.CLIENT.sendAsync(fast, HttpResponse.BodyHandlers.discarding()))
                .toList().forEach(CompletableFuture::join);
        Apps.get(app, "/slow?ms=1500");
        String after = scrape(app);
        // The timed requests after the first baseline add up to seven: the second baseline scrape,
        // /hello, the four 600 ms calls and the 1500 ms call. The final scrape may also be
        // counted, so the check is at least seven.
        assertThat(value(after, "melnetix_request_timer_seconds_count")).isGreaterThanOrEqualTo(requests + 7);
        // Only the 1500 ms request passes the 1000 ms threshold, so the slow count rises by
        // exactly one.
        assertThat(value(after, "melnetix_request_slow_count_total")).isEqualTo(slow + 1);
    }

    @Test
    void aRequestThatFailsStillFailsThroughTheRequestTimer() throws Exception {
        // /fail still answers 500 through the request timer, so the timer does not replace the
        // error with a different answer.
        assertThat(Apps.get(app, "/fail").statusCode()).isEqualTo(500);
    }

    @Test
    void serverInfoReachesTheApplicationMetricsButNoLicence() throws Exception {
        // The metric name list must include melnetix.server.serverInfo and no name containing
        // melnetix.license. The serverNumber metric's value must be a dotted number.
        assertThat(Apps.get(app, "/actuator/metrics").body()).contains("\"melnetix.server.serverInfo\"")
                .doesNotContain("melnetix.license");
        assertThat(Apps.get(app, "/actuator/metrics/melnetix.server.serverNumber").body())
                .containsPattern("\"values\":\\[\"\\d+(\\.\\d+)+\"]");
    }

    @Test
    void groupSwitchesKeyNamesEnableMapAndTagsShapeTheMeters() throws Exception {
        // The compilation group and the jvm.threads meters are turned off, the vmName key is
        // renamed to jvmName, and a common tag region=test is added. The request timer line shows
        // that tag next to its id.
        try (ConfigurableApplicationContext context = Apps.start("--management.monitor.compilation.enable=false",
                "--management.monitor.keys-map[melnetix.runtime.vmName]=melnetix.runtime.jvmName",
                "--management.monitor.enable.jvm.threads=false", "--management.monitor.tags.region=test")) {
            String body = scrape(context);
            assertThat(body).doesNotContain("compilation_", "jvm_threads_", "melnetix_runtime_vmName{")
                    .contains("melnetix_runtime_jvmName{", "region=\"test\"", "jvm_classes_loaded");
            assertThat(body).contains("melnetix_request_timer_seconds_count{id=\"request.all.timer\",region=\"test\"");
        }
    }

    private static double value(String scrape, String name) {
        // (?m) anchors at each line. The pattern takes the first sample of the name with a label
        // block, for example melnetix_request_timer_seconds_count{id="request.all.timer"} 12.0
        // gives 12.0. If no such line exists, the test fails with the name as its message.
        Matcher matcher = Pattern.compile("(?m)^" + name + "\\{[^}]*} (\\S+)$").matcher(scrape);
        assertThat(matcher.find()).as(name).isTrue();
        return Double.parseDouble(matcher.group(1));
    }

}
