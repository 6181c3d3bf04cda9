package com.melnetix.example.gateway;

import com.melnetix.cloud.gateway.config.HttpClientCustomizer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * Spring Cloud Gateway on MelneTix, with the routes of application.properties to the backend at
 * {@code backend.uri}. With {@code example.client-header} set (e.g. {@code X-Gateway: melnetix}), an
 * {@link HttpClientCustomizer} makes the gateway's client send that header with every request.
 */
@SpringBootApplication
public class GatewayApplication {

    @Bean
    @ConditionalOnProperty("example.client-header")
    HttpClientCustomizer clientHeaderCustomizer(@Value("${example.client-header}") String header) {
        String[] nameAndValue = header.split(":", 2);
        return (httpClient) -> httpClient.headers((headers) -> headers.add(nameAndValue[0].trim(), nameAndValue[1].trim()));
    }

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }

}
