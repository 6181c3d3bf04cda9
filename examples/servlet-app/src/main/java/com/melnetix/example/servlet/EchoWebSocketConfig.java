/*
 * Registers one text WebSocket handler at /echo that sends each received text message back on the
 * same session. @EnableWebSocket makes Spring call registerWebSocketHandlers at startup. The
 * anonymous handler keeps no fields, so a single instance can serve every connection.
 */
package com.melnetix.example.servlet;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * A WebSocket echo handler at {@code /echo}: each text message comes back to its sender.
 */
@Configuration
@EnableWebSocket
public class EchoWebSocketConfig implements WebSocketConfigurer {

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
                // The received TextMessage is sent back unchanged, so its payload and its
                // last-fragment flag stay as they arrived.
                session.sendMessage(message);
            }
        }, "/echo");
    }

}
