package com.melnetix.springboot.http.client.twreactive;

import java.util.function.Function;

import org.springframework.http.client.reactive.TwReactorClientHttpConnector;

import reactor.tongweb.http.client.HttpClient;

/**
 * {@link org.springframework.http.client.reactive.ClientHttpConnector} that sends requests through
 * the MelneTix reactor client, on the shared resources, shaped by the given mapper.
 */
public class MelneTixReactorClientHttpConnector extends TwReactorClientHttpConnector {

    public MelneTixReactorClientHttpConnector(MelneTixReactorResourceFactory resourceFactory,
            Function<HttpClient, HttpClient> mapper) {
        super(resourceFactory, mapper);
    }

}
