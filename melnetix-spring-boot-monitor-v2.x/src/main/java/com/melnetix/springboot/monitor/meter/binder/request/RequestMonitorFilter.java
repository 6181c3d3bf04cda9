package com.melnetix.springboot.monitor.meter.binder.request;

import com.melnetix.commons.monitor.core.instrument.Timer;
import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * TongWeb请求过滤器
 * <p>
 * 统计请求条数，统计请求耗时
 */
public class RequestMonitorFilter implements Filter {

    private static final Log log = LogFactory.getLog(RequestMonitorFilter.class);

    private final RequestMetrics requestMetrics;

    /**
     * 慢请求阈值
     */
    private double slowRequestTime;

    public RequestMonitorFilter(RequestMetrics requestMetrics) {
        this.requestMetrics = requestMetrics;
    }

    /**
     * 记录请求次数和总的请求时间，并增加慢请求统计条数
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Timer timer = requestMetrics.getTimer();
        // Start of this request, so its own duration can be found afterwards.
        long beforeRecord = System.nanoTime();

        try {
            timer.recordCallable(() -> {
                chain.doFilter(request, response);
                return null;
            });
            // Any exception other than IOException or ServletException is logged below and
            // passed on as it is. The slow count is not updated for it.
            recordMetrics(beforeRecord);
        } catch (Exception e) {
            if (e instanceof IOException) {
                recordMetrics(beforeRecord);
                throw new IOException(e);
            } else if (e instanceof ServletException) {
                recordMetrics(beforeRecord);
                throw new ServletException(e);
            }

            log.error("RequestMonitorFilter error", e);
            throw (RuntimeException) e;
        }
    }

    /**
     * Example: a request of 550 ms, with a threshold of 500, makes the slow count go up. With the
     * threshold left at 0, any request that takes time counts.
     */
    private void recordMetrics(long beforeRecord) {
        // 记录两次的差值 是否 大于  slowRequestTime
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
