package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * In a JVM of its own: once a server starts with the registry off, it stays off for the JVM.
 */
class MBeanRegistryTest {

    @Test
    void registersTheServerMBeansUnderTheMelneTixDomain() throws Exception {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.mbeanregistry.enabled=true")) {
            assertThat(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("MelneTix:type=Server")))
                    .isTrue();
        }
    }

}
