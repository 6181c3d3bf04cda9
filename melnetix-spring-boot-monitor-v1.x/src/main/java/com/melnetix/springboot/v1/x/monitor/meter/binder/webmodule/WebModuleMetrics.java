/*
 * Registers gauges for MBeans selected by the inherited registerMetricsEventually with the key
 * j2eeType and the value WebModule. Descriptive attributes such as path, work directory and cookie
 * use become tag values, read once at registration, on gauges whose value is always the
 * NON_METRICS_VALUE sentinel. Counts and timings are gauges that read their MBean attribute again
 * each time they are sampled. The start time is not read inline: a delayed task polls for it and
 * registers its gauge only once the MBean reports a positive value.
 */
package com.melnetix.springboot.v1.x.monitor.meter.binder.webmodule;

import com.tongtech.commons.utils.StringUtils;
import com.melnetix.commons.monitor.core.instrument.Gauge;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.springboot.v1.x.monitor.meter.binder.AbstractJmxBaseMetrics;

import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import static com.melnetix.springboot.v1.x.monitor.meter.binder.util.MeterConstants.NON_METRICS_VALUE;

/**
 * 应用
 */
public class WebModuleMetrics extends AbstractJmxBaseMetrics {

    public WebModuleMetrics(Iterable<Tag> tags) {
        super(tags);
    }

    @Override
    protected void customMetricsRegister(MeterRegistry registry) {
        // The callback gets an MBean ObjectName and the tag set to put on every gauge registered
        // for it, and everything below runs once per call.
        registerMetricsEventually("j2eeType", "WebModule", (name, allTag) -> {
            String baseName = safeString(() -> mBeanServer.getAttribute(name,"baseName"));
            // The gauge is skipped when the attribute is empty or is the text null in any case,
            // for example "NULL", so no gauge carries a meaningless name tag.
            if(StringUtils.isNotEmpty(baseName) && !baseName.equalsIgnoreCase("null")){
                Gauge.builder("melnetix.webmodule.baseName",mBeanServer,result->NON_METRICS_VALUE)
                        .tags(allTag)
                        .tag("melnetix.webmodule.baseName",baseName)
                        .description("应用名称")
                        .register(registry);
            }
            // Unlike baseName, path is tagged without a null check, so whatever safeString returns
            // becomes the tag value as it is. Because it is read only here, later changes to the
            // attribute never reach the tag.
            Gauge.builder("melnetix.webmodule.path",mBeanServer,result->NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.path",safeString(() -> mBeanServer.getAttribute(name,"path")))
                    .description("应用路径")
                    .register(registry);
            Gauge.builder("melnetix.webmodule.encodedPath",mBeanServer,result->NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.encodedPath",safeString(() -> mBeanServer.getAttribute(name,"encodedPath")))
                    .description("URL编码应用路径")
                    .register(registry);
            String workDir = safeString(() -> mBeanServer.getAttribute(name,"workDir"));
            if(StringUtils.isNotEmpty(workDir) && !workDir.equalsIgnoreCase("null")){
                Gauge.builder("melnetix.webmodule.workDir",mBeanServer,result->NON_METRICS_VALUE)
                        .tags(allTag)
                        .tag("melnetix.webmodule.workDir",workDir)
                        .description("应用工作目录")
                        .register(registry);
            }
            Gauge.builder("melnetix.webmodule.delegate",mBeanServer,value->NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.delegate",safeString(() -> mBeanServer.getAttribute(name,"delegate")))
                    .description("应用父优先加载")
                    .register(registry);
            // Numeric gauges pass a lambda, so safeLong fetches the MBean attribute on every
            // sample rather than once at registration.
            Gauge.builder("melnetix.webmodule.requestCount",mBeanServer, s -> safeLong(() -> mBeanServer.getAttribute(name,"requestCount")))
                    .tags(allTag)
                    .description("应用请求数")
                    .register(registry);
            Gauge.builder("melnetix.webmodule.errorCount",mBeanServer, s -> safeLong(() -> mBeanServer.getAttribute(name,"errorCount")))
                    .tags(allTag)
                    .description("应用请求错误数")
                    .register(registry);
            Gauge.builder("melnetix.webmodule.processingTime",mBeanServer,s -> safeLong(() -> mBeanServer.getAttribute(name,"processingTime")))
                    .tags(allTag)
                    .description("应用请求处理时间")
                    .register(registry);

            Gauge.builder("melnetix.webmodule.maxTime",mBeanServer,s -> safeLong(() -> mBeanServer.getAttribute(name,"maxTime")))
                    .tags(allTag)
                    .description("应用上下文中所有servlet最大执行时间")
                    .register(registry);
            Gauge.builder("melnetix.webmodule.minTime",mBeanServer,s -> safeLong(() -> mBeanServer.getAttribute(name,"minTime")))
                    .tags(allTag)
                    .description("应用上下文中所有servlet的最小执行时间")
                    .register(registry);
            Gauge.builder("melnetix.webmodule.sessionTimeout",mBeanServer,s -> safeLong(() -> mBeanServer.getAttribute(name,"sessionTimeout")))
                    .tags(allTag)
                    .description("会话超时时间")
                    .register(registry);

            // This is scheduled on the inherited executor one second later, so the callback never
            // waits for startTime; StartTimeRunner polls for it on its own.
            delayGetAttributeFromJmxService.schedule(new StartTimeRunner(name,mBeanServer,registry,allTag),1, TimeUnit.SECONDS);

            Gauge.builder("melnetix.webmodule.startupTime",mBeanServer,s -> safeDouble(() -> mBeanServer.getAttribute(name,"startupTime")))
                    .tags(allTag)
                    .description("应用启动耗时")
                    .baseUnit("ms")
                    .register(registry);

            // Like delegate, the cookies flag is captured once as a tag string, and the gauge
            // value stays fixed at the sentinel.
            Gauge.builder("melnetix.webmodule.cookies",mBeanServer,result->NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.cookies",safeString(() -> mBeanServer.getAttribute(name,"cookies")))
                    .description("是否基于Cookie存取会话ID")
                    .register(registry);
            Gauge.builder("melnetix.webmodule.ignoreAnnotations",mBeanServer,result->NON_METRICS_VALUE)
                    .tags(allTag)
                    .tag("melnetix.webmodule.ignoreAnnotations",safeString(() -> mBeanServer.getAttribute(name,"ignoreAnnotations")))
                    .description("忽略注解")
                    .register(registry);
        });
    }

    /**
     * It is an inner class rather than a static one, so run can call the outer class's safeLong
     * and timeStamp2DateString. Its fields are set only in the constructor.
     */
    class StartTimeRunner implements Runnable {
        private ObjectName objectName;
        private MBeanServer mBeanServer;
        private MeterRegistry registry;
        private Iterable<Tag> tags;

        public StartTimeRunner(ObjectName objectName,MBeanServer mBeanServer,MeterRegistry registry,Iterable<Tag> tags) {
            this.objectName = objectName;
            this.mBeanServer = mBeanServer;
            this.registry = registry;
            this.tags = tags;
        }

        @Override
        public void run() {
            // The loop tries up to ten times and sleeps 5 seconds after each miss, including the
            // last. With the one-second schedule delay, a module whose startTime never turns
            // positive is given up after about 51 seconds with no startTime gauge.
            for(int i = 0 ;i < 10;++i){
                long startTime = safeLong(() -> mBeanServer.getAttribute(objectName,"startTime"));
                // A non-positive value is taken as not yet available. The first positive one is
                // formatted into the tag value, while the gauge value stays the sentinel.
                if(startTime > 0){
                    Gauge.builder("melnetix.webmodule.startTime",mBeanServer,result -> NON_METRICS_VALUE)
                            .tags(tags)
                            .tag("melnetix.webmodule.startTime",timeStamp2DateString(startTime))
                            .description("应用启动时间")
                            .register(registry);
                    break;
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored rather than cleared, so the next Thread.sleep
                    // throws at once and the remaining attempts run back to back without waiting.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
