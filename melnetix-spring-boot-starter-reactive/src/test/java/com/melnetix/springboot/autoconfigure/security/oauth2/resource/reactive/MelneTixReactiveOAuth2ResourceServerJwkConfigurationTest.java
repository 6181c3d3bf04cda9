/*
 * Checks end to end that the decoder fetches its key set over HTTP and verifies signatures with
 * it. A JDK HttpServer on a free local port serves a key set holding one public key and records
 * the User-Agent of each request. The application starts on its own free port, pointed at that
 * server, and signed tokens are sent to a protected endpoint with the JDK HTTP client.
 */
package com.melnetix.springboot.autoconfigure.security.oauth2.resource.reactive;

import static org.assertj.core.api.Assertions.assertThat;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A resource server whose key set is served on this machine: tokens signed by it pass, others fail.
 */
class MelneTixReactiveOAuth2ResourceServerJwkConfigurationTest {

    @Test
    void acceptsTokensSignedByTheKeySetFetchedThroughTheMelneTixClient() throws Exception {
        RSAKey key = new RSAKeyGenerator(2048).keyID("k1").generate();
        // The second key shares the key ID k1, so the decoder finds a key by ID for that token.
        // The rejection therefore comes from the signature check, not from a missing key.
        RSAKey other = new RSAKeyGenerator(2048).keyID("k1").generate();
        // A thread-safe list, since the handler adds to it on the server's threads while the test
        // thread reads it.
        List<String> userAgents = new CopyOnWriteArrayList<>();
        // Port 0 asks the system for a free port; the real one is read back through getAddress
        // when the key set URI is built.
        HttpServer jwks = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jwks.createContext("/jwks", (exchange) -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            // Only the first key's public part is served, so only tokens signed with that key can
            // verify.
            byte[] body = new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        jwks.start();
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ResourceServerApp.class).run(
                "--server.port=0", "--spring.security.oauth2.resourceserver.jwt.jwk-set-uri=http://127.0.0.1:"
                        + jwks.getAddress().getPort() + "/jwks")) {
            // With server.port=0 the application also gets a free port, which is read here from
            // the running web server.
            int port = ((WebServerApplicationContext) context).getWebServer().getPort();
            assertThat(call(port, token(key))).isEqualTo(200);
            // Expects 401 because this token's signature does not match the served key.
            assertThat(call(port, token(other))).isEqualTo(401);
            // Requires at least one key set request, and every recorded User-Agent must start with
            // ReactorNetty. This ties the fetch to the reactor-based client rather than the JDK
            // client the test itself uses.
            assertThat(userAgents).isNotEmpty().allMatch((agent) -> agent.startsWith("ReactorNetty"));
        } finally {
            // Stops the key set server with no delay, even when startup or an assertion fails.
            jwks.stop(0);
        }
    }

    private static String token(RSAKey key) throws Exception {
        // Signs with RS256 and puts the key's ID in the header. The expiry is one minute ahead, so
        // the default timestamp check passes. No issuer or audience claim is set, and the test
        // configuration sets neither.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
                new JWTClaimsSet.Builder().subject("user").expirationTime(new Date(System.currentTimeMillis() + 60000)).build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    private static int call(int port, String token) throws Exception {
        // Returns only the status code; the body is read as a string and ignored.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/me"))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class ResourceServerApp {

        /**
         * Returns ok; the test looks only at status codes, so reaching this method means the token
         * was accepted.
         */
        @GetMapping("/me")
        String me() {
            return "ok";
        }

    }

}
