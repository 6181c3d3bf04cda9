/*
 * Tests that bad or empty server.melnetix settings fall back to defaults instead of failing
 * startup. Each case starts the example app with a few command-line settings and checks the
 * running server. Where a warning is expected, the test reads the console that
 * OutputCaptureExtension captured, after the context has closed.
 */
package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnetix.container.Valve;
import com.melnetix.container.valves.ExtendedAccessLogValve;
import com.melnetix.container.valves.StuckThreadDetectionValve;

import java.net.http.HttpResponse;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The rules and error paths that the {@code server.melnetix.*} jobs rest on.
 */
@ExtendWith(OutputCaptureExtension.class)
class ServerSettingsRulesTest {

    @Test
    void aCustomizedErrorValveThatIsMissingOrNoErrorValveOnlyWarns(CapturedOutput output) throws Exception {
        // Covers two failures: a class name that cannot be loaded, and a class that loads but is
        // no error valve.
        for (String type : new String[] { "com.example.NoSuchValve", "java.lang.StringBuilder" }) {
            try (ConfigurableApplicationContext context = Apps.start(ServerSettingsTest.NO_SPRING_ERROR_PAGES,
                    "--server.melnetix.customized-error-report-valve.type=" + type)) {
                // Startup still succeeds, and the container's standard 404 page is served.
                assertThat(Apps.get(context, "/missing").body()).contains("HTTP Status 404");
            }
        }
        // Both warnings are checked in one captured output, since it spans both passes of the
        // loop.
        assertThat(output).contains("class com.example.NoSuchValve not exist")
                .contains("customize valve class java.lang.StringBuilder is invalid");
    }

    @Test
    void aStuckThreadThresholdOfZeroAddsNoValve() {
        // A threshold of zero must leave the engine pipeline without any stuck-thread valve.
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.stuck-thread-detection.threshold=0")) {
            Valve[] valves = Apps.melneTix(context).getEngine().getPipeline().getValves();
            assertThat(valves).noneMatch(StuckThreadDetectionValve.class::isInstance);
        }
    }

    @Test
    void anEmptyCorsOriginListLeavesTheFilterDefaultWhichAllowsNoOrigin() throws Exception {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.filter.cors.enabled=true")) {
            HttpResponse<String> response = Apps.CLIENT.send(ServerSettingsTest.preflight(context, "http://app.example"),
                    HttpResponse.BodyHandlers.ofString());
            // With CORS on but no allowed origins listed, a preflight from any origin is refused
            // with 403.
            assertThat(response.statusCode()).isEqualTo(403);
        }
    }

    @Test
    void anExtendedAccessLogWithAPercentPatternOnlyWarns(CapturedOutput output) {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.accesslog.enabled=true",
                "--server.melnetix.accesslog.log-extend=true", "--server.melnetix.accesslog.pattern=%h %r",
                "--server.melnetix.accesslog.directory=target/access")) {
            // The pattern uses percent codes, not the extended form, yet the extended log valve is
            // still installed on the host; the only effect is a warning.
            assertThat(Arrays.asList(Apps.melneTix(context).getHost().getPipeline().getValves()))
                    .anyMatch(ExtendedAccessLogValve.class::isInstance);
        }
        assertThat(output).contains("need change pattern to extended mode pattern");
    }

}
