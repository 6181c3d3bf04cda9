package com.melnetix.springboot.http.client.twreactive;

import org.springframework.http.client.TwReactorResourceFactory;

/**
 * The event loops and connection pool that the MelneTix reactor server and client share, started
 * and stopped with the application context.
 */
public class MelneTixReactorResourceFactory extends TwReactorResourceFactory {

}
