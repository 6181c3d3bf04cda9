/*
 * Checks that binding compilation metrics on a JVM whose platform reports no compilation bean
 * registers no meters and throws nothing.
 */
package com.melnetix.springboot.monitor.meter.binder.jvm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mockStatic;

import com.melnetix.commons.monitor.core.instrument.simple.SimpleMeterRegistry;

import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class CompilationMetricsTest {

    @Test
    void aJvmWithoutACompilerGetsNoCompilationMeters() {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        // As on "java -Xint": the platform has no compilation bean.
        try (MockedStatic<ManagementFactory> factory = mockStatic(ManagementFactory.class)) {
            // The static stub holds only inside this try block, so bindTo must be called here for
            // it to see null.
            factory.when(ManagementFactory::getCompilationMXBean).thenReturn(null);
            new CompilationMetrics().bindTo(registry);
        }
        assertThat(registry.getMeters()).isEmpty();
    }

}
