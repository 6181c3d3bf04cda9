package com.melnetix.springboot.v1.x.monitor.meter.binder.request;

import com.melnetix.commons.monitor.core.instrument.Timer;
import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestMonitorFilter implements Filter {
    private static final Log log = LogFactory.getLog(RequestMonitorFilter.class);

    private final RequestMetrics requestMetrics;

    private double slowRequestTime;

    public RequestMonitorFilter(RequestMetrics requestMetrics) {
        this.requestMetrics = requestMetrics;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        Timer timer = requestMetrics.getTimer();
        // Captured before the chain runs so the difference afterwards is this request's own
        // duration. For example, 6500 ms counts as slow when the threshold is 5000.
        long beforeRecord = System.nanoTime();
        try {
            timer.recordCallable(() -> {
                filterChain.doFilter(servletRequest, servletResponse);
                return null;
            });
            recordMetrics(beforeRecord);
        } catch (Exception e){
            // IOException and ServletException are still counted and then rethrown, wrapped in a
            // new exception of the same type. Any other exception is logged and rethrown as it is.
            if(e instanceof IOException){
                recordMetrics(beforeRecord);
                throw new IOException(e);
            } else if(e instanceof ServletException){
                recordMetrics(beforeRecord);
                throw new ServletException(e);
            } else {
                log.error("RequestMonitorFilter error", e);
                throw (RuntimeException) e;
            }
        }
    }

    @Override
    public void destroy() {
    }

    private void recordMetrics(long beforeRecord) {
        // The comparison is strictly greater than, in milliseconds. A request exactly at the
        // threshold is not slow, and with the default of 0 any request with measurable time
        // counts.
        if((System.nanoTime() - beforeRecord) / 1e6 > slowRequestTime){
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
