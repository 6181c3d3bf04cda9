package com.melnetix.springboot.ws;

import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.ServletWebSocketHandlerRegistry;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistration;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;
import org.springframework.web.socket.server.standard.StandardWebSocketUpgradeStrategy;

/**
 * A {@link ServletWebSocketHandlerRegistry} whose handlers upgrade their requests through the
 * MelneTix container's standard WebSocket server container, which Spring does not detect by itself.
 */
public class WsHandlerRegistry extends ServletWebSocketHandlerRegistry {

    @Override
    public WebSocketHandlerRegistration addHandler(WebSocketHandler handler, String... paths) {
        return super.addHandler(handler, paths)
                .setHandshakeHandler(new DefaultHandshakeHandler(new StandardWebSocketUpgradeStrategy()));
    }

}
