/*
 * Gives the servlet tests two ways to run the example. start boots ServletApplication plus
 * TestEndpoints on a random port, and port, melneTix, send and get then talk to that context in
 * this JVM. launch, freePort and awaitBody instead run a built jar as a child process and poll it
 * until it answers. Every request goes through one shared HttpClient with a five-second connect
 * timeout.
 */
package com.melnetix.example.servlet;

import com.melnetix.container.startup.ServletContainer;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixWebServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the example application as its main method does, on a free port, and talks to it.
 */
final class Apps {

    static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private Apps() {
    }

    static ConfigurableApplicationContext start(String... args) {
        // server.port=0 is always first and the caller's options follow; tests read the bound port
        // back through port().
        String[] all = Stream.concat(Stream.of("--server.port=0"), Arrays.stream(args)).toArray(String[]::new);
        return new SpringApplicationBuilder(ServletApplication.class, TestEndpoints.class).run(all);
    }

    static int port(ConfigurableApplicationContext context) {
        return ((WebServerApplicationContext) context).getWebServer().getPort();
    }

    static ServletContainer melneTix(ConfigurableApplicationContext context) {
        // The casts require the servlet MelneTixWebServer; a context started as reactive would
        // throw ClassCastException here.
        return ((MelneTixWebServer) ((WebServerApplicationContext) context).getWebServer()).getMelneTix();
    }

    static HttpResponse<String> send(ConfigurableApplicationContext context, String method, String path) throws Exception {
        // Every method is sent without a body, and each request times out after ten seconds.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port(context) + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).timeout(Duration.ofSeconds(10)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Runs {@code java -jar} on a built jar in the given working directory, output to out.log there.
     */
    static Process launch(String java, String jar, Path workDir, int port, String... args) throws Exception {
        // The jar path is made absolute because the child runs in workDir, where a relative path
        // would resolve against a different directory.
        List<String> command = new ArrayList<>(List.of(java, "-jar", new File(jar).getAbsolutePath(), "--server.port=" + port));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, and both go to out.log in workDir, which callers read
        // afterwards.
        return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(workDir.resolve("out.log").toFile()).start();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The body of the first answer to a GET, retried while the server is still starting.
     */
    static String awaitBody(int port, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build();
        // Makes up to 120 attempts 500 ms apart, about 60 s in all. Only an IOException, such as a
        // refused connection while the server starts, leads to another try. Any HTTP answer, even
        // an error status, returns its body at once.
        for (int i = 0; i < 120; i++) {
            try {
                return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
            } catch (IOException ex) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("no answer on port " + port);
    }

    static HttpResponse<String> get(ConfigurableApplicationContext context, String path) throws Exception {
        return send(context, "GET", path);
    }

}
