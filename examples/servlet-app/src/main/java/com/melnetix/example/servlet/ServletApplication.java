package com.melnetix.example.servlet;

import org.apache.commons.logging.LogFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The smallest Spring Boot application on MelneTix: {@code GET /hello?name=...} answers
 * {@code hello <name>}. Started with {@code --spring.main.web-application-type=reactive} it runs
 * the same endpoint on the MelneTix reactive web server factory. It logs its class loader, which is
 * {@code MelneTixAppClassloader} when {@code MelneTixJarLauncher} launches it.
 */
@SpringBootApplication
@RestController
public class ServletApplication {

    @GetMapping("/hello")
    public String hello(@RequestParam(defaultValue = "world") String name) {
        return "hello " + name;
    }

    public static void main(String[] args) {
        SpringApplication.run(ServletApplication.class, args);
        LogFactory.getLog(ServletApplication.class)
                .info("ServletApplication loaded by " + ServletApplication.class.getClassLoader());
    }

}
