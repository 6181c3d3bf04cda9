/*
 * Registers three meters in bindTo: a request timer, a function counter that reads the shared
 * slow-request AtomicLong live, and a time gauge reporting the timer's mean in seconds. When the
 * switch is on, a single scheduled task periodically sets that counter back to zero, so the
 * counter shows slow requests since the last reset.
 */
package com.melnetix.springboot.monitor.meter.binder.request;

import com.melnetix.commons.monitor.core.instrument.FunctionCounter;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.TimeGauge;
import com.melnetix.commons.monitor.core.instrument.Timer;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the request timer and the slow-request counter, and RequestMonitorFilter records into both.
 * getTimer returns null until bindTo has run, when the application is ready; the filter lets
 * earlier requests through untimed.
 */
public class RequestMetrics implements MeterBinder {

    /**
     * Incremented by the request filter and zeroed by SlowRequestValueCleaner. AtomicLong keeps
     * both sides consistent across threads.
     */
    private final AtomicLong slowRequestCount = new AtomicLong(0);
    private Timer timer;
    private final Iterable<Tag> tags;
    /**
     * Milliseconds. Both setters must be called before bindTo, because bindTo reads these fields
     * only once. With the switch on and a period of 60000, the first reset comes after 60 s and
     * each later one 60 s after the previous finished. A period of zero or less makes
     * scheduleWithFixedDelay throw IllegalArgumentException.
     */
    private long clearSlowRequestPeriod;
    private boolean clearSlowRequestSwitch = false;

    /**
     * Created for every instance, even when the switch stays off and nothing is ever scheduled on
     * it.
     */
    protected ScheduledExecutorService valueCleanerService = Executors.newSingleThreadScheduledExecutor();

    public RequestMetrics(Iterable<Tag> tags) {
        this.tags = tags;
    }

    public void setClearSlowRequestPeriod(long clearSlowRequestPeriod) {
        this.clearSlowRequestPeriod = clearSlowRequestPeriod;
    }

    public void setClearSlowRequestSwitch(boolean clearSlowRequestSwitch) {
        this.clearSlowRequestSwitch = clearSlowRequestSwitch;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        // An expiry of 1825 days (5 × 365) keeps max from decaying within any practical window, so
        // it reports the longest request over that span.
        timer = Timer.builder("melnetix.request.timer")
                .tag("id","request.all.timer")
                .distributionStatisticExpiry(Duration.ofDays(1825))
                .description("请求信息监控{count: 请求次数; sum: 请求总耗时(s); max: 最长一次请求的耗时(s)}")
                .register(registry);

        FunctionCounter.builder("melnetix.request.slow.count", slowRequestCount, AtomicLong::get)
                .baseUnit("count")
                .description("全局慢请求次数,默认值5s")
                .tag("id", "request.slow.count")
                .register(registry);

        // The lambda parameter shadows the field and reads the mean from the timer passed as the
        // gauge's state object.
        TimeGauge.builder("melnetix.request.avg.time", timer, TimeUnit.SECONDS, timer -> timer.mean(TimeUnit.SECONDS))
                .tag("id","request.avg.time")
                .description("请求平均响应时间,s")
                .register(registry);

        if(clearSlowRequestSwitch){
            valueCleanerService.scheduleWithFixedDelay(new SlowRequestValueCleaner(),clearSlowRequestPeriod,clearSlowRequestPeriod,TimeUnit.MILLISECONDS);
        }

    }

    public Timer getTimer() {
        return timer;
    }

    public AtomicLong getSlowRequestCount() {
        return slowRequestCount;
    }

    /**
     * Non-static so it can reach the enclosing instance's slowRequestCount.
     */
    class SlowRequestValueCleaner implements Runnable{
        @Override
        public void run() {
            slowRequestCount.set(0);
        }
    }
}
