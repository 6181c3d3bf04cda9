/*
 * Runs the packaged jar as a separate process with virtual threads on and an unbuffered access log
 * whose only field is the thread name. It then reads that log to see which thread served /hello.
 */
package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Virtual threads need Java 21 or later: the example jar runs on this JVM if it is one, else on
 * the Temurin JDK under /usr/lib/jvm. The access log's %I names the request thread.
 */
class VirtualThreadsIT {

    @Test
    void requestsRunOnVirtualThreadsNamedMelneTixHandler(@TempDir Path workDir) throws Exception {
        // A free port is picked first, because the child process is launched with it and polled on
        // it.
        int port = Apps.freePort();
        Process process = Apps.launch(java21(), "target/servlet-app-1.0.0.jar", workDir, port,
                "--spring.threads.virtual.enabled=true", "--server.melnetix.accesslog.enabled=true",
                "--server.melnetix.accesslog.directory=" + workDir, "--server.melnetix.accesslog.prefix=access",
                "--server.melnetix.accesslog.file-date-format=", "--server.melnetix.accesslog.buffered=false",
                "--server.melnetix.accesslog.pattern=%I");
        try {
            assertThat(Apps.awaitBody(port, "/hello")).isEqualTo("hello world");
            Path accessLog = workDir.resolve("access.log");
            // Polls up to 50 times at 100 ms, about 5 s in all, until the log file has content.
            for (int i = 0; i < 50 && Files.size(accessLog) == 0; i++) {
                Thread.sleep(100);
            }
            // A single line starting with melnetix-handler- shows that the request ran on a thread
            // with that name.
            assertThat(Files.readAllLines(accessLog)).singleElement().asString().startsWith("melnetix-handler-");
        } finally {
            // Stops the process and waits for it even when an assertion failed, so no server is
            // left running.
            process.destroy();
            process.waitFor();
        }
    }

    private static String java21() {
        if (Runtime.version().feature() >= 21) {
            return System.getProperty("java.home") + "/bin/java";
        }
        File[] jdks = Objects.requireNonNull(new File("/usr/lib/jvm").listFiles((dir, name) -> name.startsWith("temurin-")));
        return Arrays.stream(jdks).map((jdk) -> new File(jdk, "bin/java")).filter(File::canExecute).findFirst()
                .orElseThrow().getPath();
    }

}
