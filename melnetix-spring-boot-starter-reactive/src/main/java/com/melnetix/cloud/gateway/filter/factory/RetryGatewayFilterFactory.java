package com.melnetix.cloud.gateway.filter.factory;

import org.springframework.cloud.gateway.filter.factory.TwRetryGatewayFilterFactory;

/**
 * The gateway's {@code Retry} filter on the MelneTix reactor client: retries a route's request by
 * status, series, method or exception, with optional backoff.
 */
public class RetryGatewayFilterFactory extends TwRetryGatewayFilterFactory {

}
