package com.melnetix.springboot.monitor.meter.binder.request;

import com.melnetix.commons.monitor.core.instrument.Timer;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RequestMonitorFilter implements Filter {

	private final RequestMetrics requestMetrics;

	/**
	 * Defaults to 0, so until a value is set, any request that adds time to the timer counts as
	 * slow.
	 */
	private double slowRequestTime;

	public RequestMonitorFilter(RequestMetrics requestMetrics) {
		this.requestMetrics = requestMetrics;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {
		Timer timer = requestMetrics.getTimer();
		// A slow request is detected by how much the timer's total time grows across this call,
		// not from a sample for this request alone.
		double beforeRecord = timer.totalTime(TimeUnit.MILLISECONDS);
		try {
			timer.recordCallable(() -> {
				chain.doFilter(request, response);
				return null;
			});
			recordMetrics(timer, beforeRecord);
		} catch (Exception e) {
			// I/O and servlet failures still count toward slow requests. They are rethrown
			// wrapped, with the original exception as the cause.
			if (e instanceof IOException) {
				recordMetrics(timer, beforeRecord);
				throw new IOException(e);
			} else if (e instanceof ServletException) {
				recordMetrics(timer, beforeRecord);
				throw new ServletException(e);
			} else {
				e.printStackTrace();
			}
		}
	}

	private void recordMetrics(Timer timer, double beforeRecord){
		double afterRecord = timer.totalTime(TimeUnit.MILLISECONDS);
		if (afterRecord - beforeRecord > slowRequestTime) {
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
