package com.melnetix.springboot.web.server;

/**
 * An enumeration of the different approaches to shutting down a web server.
 *
 */
public enum Shutdown {

	/**
	 * Shut down gracefully, waiting for active requests to complete.
	 */
	GRACEFUL,

	/**
	 * Shut down immediately, without waiting for active requests to complete.
	 */
	IMMEDIATE

}
