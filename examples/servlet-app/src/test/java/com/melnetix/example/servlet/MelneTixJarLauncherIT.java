/*
 * Launches the built jar with the current JDK's java, on a free port, in a temporary working
 * directory, and waits until /hello answers. It then checks out.log for the class loader line the
 * application logs after start. It also checks MelneTixJarLauncher.log for the archives the
 * launcher used. In finally, the process is destroyed and awaited whether or not the checks pass.
 */
package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the fat jar built for {@code MelneTixJarLauncher} as a user would, with {@code java -jar}.
 */
class MelneTixJarLauncherIT {

    @Test
    void launchesTheApplicationOnMelneTixAppClassloader(@TempDir Path workDir) throws Exception {
        int port = Apps.freePort();
        Process process = Apps.launch(System.getProperty("java.home") + "/bin/java",
                "target/servlet-app-1.0.0-melnetix.jar", workDir, port);
        try {
            assertThat(Apps.awaitBody(port, "/hello?name=jar")).isEqualTo("hello jar");
            assertThat(Files.readString(workDir.resolve("out.log")))
                    .contains("loaded by com.melnetix.springboot.loader.MelneTixAppClassloader");
            List<String> log = Files.readAllLines(workDir.resolve("MelneTixJarLauncher.log"));
            // The MelneTix embed and starter jars from BOOT-INF/lib must each appear on a
            // middleWareClassPathArchive line, and no appURL line may name the embed jar.
            assertThat(log).anyMatch((line) -> line.contains("middleWareClassPathArchive")
                    && line.contains("/BOOT-INF/lib/melnetix-embed-"));
            assertThat(log).anyMatch((line) -> line.contains("middleWareClassPathArchive")
                    && line.contains("/BOOT-INF/lib/melnetix-spring-boot-starter-"));
            assertThat(log).noneMatch((line) -> line.contains("appURL") && line.contains("melnetix-embed-"));
        } finally {
            process.destroy();
            process.waitFor();
        }
    }

}
