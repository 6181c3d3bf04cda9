package com.melnetix.example.servlet;

import jakarta.servlet.http.HttpServletRequest;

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

    @GetMapping("/slow")
    String slow(@RequestParam long ms) {
        try {
            Thread.sleep(ms);
            return "done";
        } catch (InterruptedException ex) {
            return "interrupted";
        }
    }

}
