/*
 * Starts a small Reactor backend on a random loopback port and one gateway whose backend URIs
 * point at it, then sends requests through the gateway with the JDK HttpClient. The requests cover
 * plain GET and POST routes, the retry route, the WebSocket route and the client-header
 * customizer. The backend and gateway are static state, built once in start and torn down in stop.
 * The backend must be bound before startGateway runs, because that method reads backend.port().
 * The tests see only the gateway's paths, such as /backend/hello, and what the backend answered on
 * its own paths, such as /hello.
 */
package com.melnetix.example.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import reactor.core.publisher.Mono;
import reactor.tongweb.DisposableServer;
import reactor.tongweb.http.server.HttpServer;

/**
 * The gateway example with its routes pointed at a backend on this machine.
 */
class GatewayTest {

    static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /**
     * Counts hits on /flaky; the retry test resets it so that its own call is always the first,
     * failing one.
     */
    static final AtomicInteger flakyCalls = new AtomicInteger();

    static DisposableServer backend;

    static ConfigurableApplicationContext gateway;

    @BeforeAll
    static void start() {
        // Port 0 lets the OS choose a free port, read back through backend.port(). /flaky answers
        // 503 on the first hit of a count and "recovered" after that. /echo-request joins the body
        // and the X-Test header so that one answer shows both crossed the gateway. /client-header
        // uses String.valueOf, so a missing header comes back as "null". The WebSocket route
        // retains each incoming frame so it stays usable while it is sent back out.
        backend = HttpServer.create().host("127.0.0.1").port(0).route((routes) -> routes
                .get("/hello", (request, response) -> response.sendString(Mono.just("hello from backend")))
                .post("/echo-request", (request, response) -> request.receive().aggregate().asString()
                        .flatMap((body) -> response.sendString(Mono.just(
                                "POST " + body + " " + request.requestHeaders().get("X-Test"))).then()))
                .get("/flaky", (request, response) -> (flakyCalls.incrementAndGet() == 1)
                        ? response.status(503).send() : response.sendString(Mono.just("recovered")))
                .get("/client-header", (request, response) -> response.sendString(Mono.just(
                        String.valueOf(request.requestHeaders().get("X-Gateway")))))
                .ws("/echo", (in, out) -> out.sendObject(in.receiveFrames().map((frame) -> frame.retain()))))
                .bindNow();
        // The application's customizer splits this value at its first colon and trims both halves,
        // so every forwarded request carries X-Gateway with the value "melnetix".
        gateway = startGateway("--example.client-header=X-Gateway: melnetix");
    }

    @AfterAll
    static void stop() {
        gateway.close();
        backend.disposeNow();
    }

    static ConfigurableApplicationContext startGateway(String... args) {
        // The fixed options come first and the caller's arguments after them; server.port=0 gives
        // the gateway a random port, which url() reads back.
        String[] all = Stream.concat(Stream.of("--server.port=0", "--backend.uri=http://127.0.0.1:" + backend.port(),
                "--backend.ws-uri=ws://127.0.0.1:" + backend.port()), Arrays.stream(args)).toArray(String[]::new);
        return new SpringApplicationBuilder(GatewayApplication.class).run(all);
    }

    static String url(ConfigurableApplicationContext context, String scheme, String path) {
        return scheme + "://127.0.0.1:" + ((WebServerApplicationContext) context).getWebServer().getPort() + path;
    }

    static HttpResponse<String> send(HttpRequest request) throws Exception {
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void routesForwardGetAndPostWithBodyAndHeadersAndUnknownRoutesAre404() throws Exception {
        assertThat(send(HttpRequest.newBuilder(URI.create(url(gateway, "http", "/backend/hello"))).build()).body())
                .isEqualTo("hello from backend");
        assertThat(send(HttpRequest.newBuilder(URI.create(url(gateway, "http", "/backend/echo-request")))
                .header("X-Test", "abc").POST(HttpRequest.BodyPublishers.ofString("payload")).build()).body())
                .isEqualTo("POST payload abc");
        // A path that matches no route gets a 404 from the gateway itself and never reaches the
        // backend.
        assertThat(send(HttpRequest.newBuilder(URI.create(url(gateway, "http", "/nowhere"))).build()).statusCode())
                .isEqualTo(404);
    }

    @Test
    void retryFilterRetriesABackendThatFailsFirst() throws Exception {
        // After the reset, the backend answers this call's first hit with 503, the retry filter
        // sends the request again, and the second hit returns "recovered".
        flakyCalls.set(0);
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(url(gateway, "http", "/retry/flaky"))).build());
        assertThat(response.body()).isEqualTo("recovered");
        // Exactly two backend hits: the failed one and the single retry.
        assertThat(flakyCalls).hasValue(2);
    }

    @Test
    void webSocketRouteProxiesAnEchoBackend() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The listener queues each text message. Calling the default onText requests the next
        // message; without it the client would deliver only the first echo.
        WebSocket socket = CLIENT.newWebSocketBuilder().buildAsync(URI.create(url(gateway, "ws", "/echo")),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        return WebSocket.Listener.super.onText(webSocket, data, last);
                    }
                }).get(10, TimeUnit.SECONDS);
        // Each send completes before the poll. The poll's timeout returns null instead of blocking
        // forever if no echo arrives, so the assertion fails cleanly.
        socket.sendText("one", true).get(10, TimeUnit.SECONDS);
        assertThat(received.poll(10, TimeUnit.SECONDS)).isEqualTo("one");
        socket.sendText("two", true).get(10, TimeUnit.SECONDS);
        assertThat(received.poll(10, TimeUnit.SECONDS)).isEqualTo("two");
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "done");
    }

    @Test
    void anHttpClientCustomizerShapesTheGatewaysClient() throws Exception {
        // The backend returns the X-Gateway header it received, so "melnetix" shows that the
        // option passed in start reached the gateway's outgoing client.
        assertThat(send(HttpRequest.newBuilder(URI.create(url(gateway, "http", "/backend/client-header"))).build()).body())
                .isEqualTo("melnetix");
    }

}
