package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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
        File jar = new File("target/servlet-app-1.0.0-melnetix.jar").getAbsoluteFile();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path output = workDir.resolve("out.log");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath(),
                "--server.port=" + port).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(output.toFile()).start();
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/hello?name=jar")).build();
            String body = null;
            for (int i = 0; i < 120 && body == null; i++) {
                try {
                    body = Apps.CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
                } catch (java.io.IOException ex) {
                    Thread.sleep(500);
                }
            }
            assertThat(body).isEqualTo("hello jar");
            assertThat(Files.readString(output))
                    .contains("loaded by com.melnetix.springboot.loader.MelneTixAppClassloader");
            List<String> log = Files.readAllLines(workDir.resolve("MelneTixJarLauncher.log"));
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
