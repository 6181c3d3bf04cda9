/*
 * Opens a WebSocket to the example app's /echo endpoint with the JDK client, checks that each text
 * message comes back, and closes the socket. It then checks that a handshake to an unknown path
 * fails.
 */
package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatExceptionOfType;

import java.net.URI;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class WebSocketTest {

    @Test
    void echoHandlerAnswersEachMessageAndUnknownPathsAreRefused() throws Exception {
        try (ConfigurableApplicationContext context = Apps.start()) {
            // The listener runs on client threads, so replies are handed to the test thread
            // through a blocking queue.
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            WebSocket socket = Apps.CLIENT.newWebSocketBuilder()
                    .buildAsync(URI.create("ws://localhost:" + Apps.port(context) + "/echo"), new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            received.add(data.toString());
                            // The default onText requests the next message; without this call no
                            // further message would be delivered.
                            return WebSocket.Listener.super.onText(webSocket, data, last);
                        }
                    }).get(10, TimeUnit.SECONDS);
            socket.sendText("first", true).get(10, TimeUnit.SECONDS);
            // Each reply is awaited for up to 10 s, in the order sent.
            assertThat(received.poll(10, TimeUnit.SECONDS)).isEqualTo("first");
            socket.sendText("second", true).get(10, TimeUnit.SECONDS);
            assertThat(received.poll(10, TimeUnit.SECONDS)).isEqualTo("second");
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(10, TimeUnit.SECONDS);
            // The refused handshake makes the build future fail, so get throws ExecutionException.
            assertThatExceptionOfType(ExecutionException.class).isThrownBy(() -> Apps.CLIENT.newWebSocketBuilder()
                    .buildAsync(URI.create("ws://localhost:" + Apps.port(context) + "/nope"), new WebSocket.Listener() {
                    }).get(10, TimeUnit.SECONDS));
        }
    }

}
