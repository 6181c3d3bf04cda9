/*
 * Starts the example with the MBean registry off, once as a servlet application and once as a
 * reactive one. Each start must still answer /hello. Afterwards the captured output must contain
 * the monitor's warning the expected number of times.
 */
package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

@ExtendWith(OutputCaptureExtension.class)
class MonitorWithoutMBeansTest {

    @Test
    void servletAndReactiveApplicationsStartAndWarn(CapturedOutput output) throws Exception {
        for (String type : new String[] { "servlet", "reactive" }) {
            try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.mbeanregistry.enabled=false",
                    "--spring.main.web-application-type=" + type)) {
                assertThat(Apps.get(context, "/hello").body()).isEqualTo("hello world");
            }
        }
        // Splitting on the warning text gives three pieces when the text occurs exactly twice,
        // which matches the two starts; output printed after the last warning keeps the final
        // piece from being dropped.
        assertThat(output.getAll().split("MelneTix cannot collect complete monitoring data in actuator")).hasSize(3);
    }

}
