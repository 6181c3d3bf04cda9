/*
 * Test-only beans and endpoints added to the example app. /remote echoes the client address and
 * scheme, /slow sleeps for a requested time, /fail is a servlet that throws, and an opt-in
 * customizer adds a second connector.
 */
package com.melnetix.example.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.melnetix.container.connector.Connector;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixServletWebServerFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints that let the tests see what the server did to a request.
 */
@RestController
class TestEndpoints {

    @GetMapping("/remote")
    String remote(HttpServletRequest request) {
        return request.getRemoteAddr() + " " + request.getScheme();
    }

    /**
     * A plain servlet at /fail whose failure reaches the filters as it is thrown.
     */
    @Bean
    ServletRegistrationBean<HttpServlet> failingServlet() {
        // Registered as its own servlet mapping, so /fail is not handled by the Spring MVC
        // dispatcher.
        return new ServletRegistrationBean<>(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                throw new IllegalStateException("fails");
            }
        }, "/fail");
    }

    /**
     * A second connector, on a free port, with {@code --test.second-connector=true}.
     */
    @Bean
    @ConditionalOnProperty("test.second-connector")
    WebServerFactoryCustomizer<MelneTixServletWebServerFactory> secondConnector() {
        return (factory) -> {
            Connector connector = new Connector();
            // Port 0 lets the system choose a free port, so it cannot clash with the main
            // connector.
            connector.setPort(0);
            factory.addAdditionalTomcatConnectors(connector);
        };
    }

    @GetMapping("/slow")
    String slow(@RequestParam long ms) {
        try {
            // Returns done after the full sleep; an interrupt, such as the one the stuck-thread
            // test expects, ends the sleep early and yields interrupted.
            Thread.sleep(ms);
            return "done";
        } catch (InterruptedException ex) {
            return "interrupted";
        }
    }

}
