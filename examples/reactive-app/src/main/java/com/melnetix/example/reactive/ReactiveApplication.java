package com.melnetix.example.reactive;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * The smallest WebFlux application on the MelneTix reactor server: {@code GET /hello?name=...}
 * answers {@code hello <name>}, and {@code GET /call} answers with what the URL in
 * {@code example.call-url} (by default its own {@code /hello}) answers to the injected
 * {@link WebClient.Builder}'s client.
 */
@SpringBootApplication
@RestController
public class ReactiveApplication {

    private final WebClient webClient;

    private final Environment environment;

    public ReactiveApplication(WebClient.Builder webClientBuilder, Environment environment) {
        this.webClient = webClientBuilder.build();
        this.environment = environment;
    }

    @GetMapping("/hello")
    public String hello(@RequestParam(defaultValue = "world") String name) {
        return "hello " + name;
    }

    @GetMapping("/call")
    public Mono<String> call() {
        String url = this.environment.getProperty("example.call-url",
                "http://localhost:" + this.environment.getProperty("local.server.port") + "/hello?name=webclient");
        return this.webClient.get().uri(url).retrieve().bodyToMono(String.class);
    }

    public static void main(String[] args) {
        SpringApplication.run(ReactiveApplication.class, args);
    }

}
