package com.melnetix.springboot.monitor.meter.binder.request;

import com.melnetix.commons.monitor.core.instrument.Timer;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

public class RequestMonitorFilter implements Filter {

	private final RequestMetrics requestMetrics;

	/**
	 * Defaults to 0, so until a value is set, any request that takes any time counts as slow.
	 */
	private double slowRequestTime;

	public RequestMonitorFilter(RequestMetrics requestMetrics) {
		this.requestMetrics = requestMetrics;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {
		Timer timer = requestMetrics.getTimer();
		// The metrics are bound once the application is ready; until then requests go untimed.
		if (timer == null) {
			chain.doFilter(request, response);
			return;
		}
		// A slow request is detected from this request's own duration, in milliseconds.
		long beforeRecord = System.nanoTime();
		try {
			timer.recordCallable(() -> {
				chain.doFilter(request, response);
				return null;
			});
			recordMetrics(beforeRecord);
		} catch (Exception e) {
			// I/O and servlet failures still count toward slow requests. They are rethrown
			// wrapped, with the original exception as the cause; any other is rethrown as it is.
			if (e instanceof IOException) {
				recordMetrics(beforeRecord);
				throw new IOException(e);
			} else if (e instanceof ServletException) {
				recordMetrics(beforeRecord);
				throw new ServletException(e);
			} else {
				e.printStackTrace();
				throw (RuntimeException) e;
			}
		}
	}

	@Override
	public void destroy() {
		// The slow-count cleaner stops with the filter.
		requestMetrics.valueCleanerService.shutdown();
	}

	private void recordMetrics(long beforeRecord){
		if ((System.nanoTime() - beforeRecord) / 1e6 > slowRequestTime) {
			requestMetrics.getSlowRequestCount().incrementAndGet();
		}
	}

	public double getSlowRequestTime() {
		return slowRequestTime;
	}

	public void setSlowRequestTime(double slowRequestTime) {
		this.slowRequestTime = slowRequestTime;
	}
}
