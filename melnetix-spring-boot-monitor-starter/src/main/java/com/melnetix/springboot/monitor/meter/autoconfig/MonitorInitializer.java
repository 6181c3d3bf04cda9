/*
 * Builds and configures the monitor's composite meter registry once the application is ready. On
 * ApplicationReadyEvent it looks up the session Manager of the first web Context in a MelneTix
 * server and picks built-in binders by the MonitorProperties switches. It appends binders queued
 * through addMeterBinder, adds a property filter and a naming filter, and attaches a Prometheus
 * registry backed by its own CollectorRegistry unless one is already present. It hands all of this
 * to MeterRegistryConfigurer and binds MelneTixMetrics last. Binders and registries must be added
 * before that event to take part. destroy closes the GC and MelneTix binders and removes the
 * composite from the global registry.
 */
package com.melnetix.springboot.monitor.meter.autoconfig;

import com.melnetix.commons.monitor.core.instrument.Clock;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Metrics;
import com.melnetix.commons.monitor.core.instrument.Tag;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;
import com.melnetix.commons.monitor.core.instrument.composite.CompositeMeterRegistry;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilter;
import com.melnetix.container.Container;
import com.melnetix.container.Context;
import com.melnetix.container.Manager;
import com.melnetix.core.instrument.binder.melnetix.MelneTixMetrics;
import com.melnetix.springboot.monitor.meter.binder.connector.ConnectorAndThreadPoolMetrics;
import com.melnetix.springboot.monitor.meter.binder.datasource.DataSourceMetrics;
import com.melnetix.springboot.monitor.meter.binder.jvm.ClassLoaderMetrics;
import com.melnetix.springboot.monitor.meter.binder.jvm.CompilationMetrics;
import com.melnetix.springboot.monitor.meter.binder.jvm.JVMMemoryPoolMetrics;
import com.melnetix.springboot.monitor.meter.binder.jvm.JvmGcInfoMetrics;
import com.melnetix.springboot.monitor.meter.binder.jvm.JvmGcMetrics;
import com.melnetix.springboot.monitor.meter.binder.jvm.JvmThreadMetrics;
import com.melnetix.springboot.monitor.meter.binder.jvm.MemoryMetrics;
import com.melnetix.springboot.monitor.meter.binder.loader.LoaderMetrics;
import com.melnetix.springboot.monitor.meter.binder.manager.SessionManagerMetrics;
import com.melnetix.springboot.monitor.meter.binder.resource.ResourceCacheMetrics;
import com.melnetix.springboot.monitor.meter.binder.runtime.RuntimeMetrics;
import com.melnetix.springboot.monitor.meter.binder.server.MelneTixServerMetrics;
import com.melnetix.springboot.monitor.meter.binder.system.FileDescriptorMetrics;
import com.melnetix.springboot.monitor.meter.binder.system.OperatingSystemMetrics;
import com.melnetix.springboot.monitor.meter.binder.system.ProcessorMetrics;
import com.melnetix.springboot.monitor.meter.binder.system.UptimeMetrics;
import com.melnetix.springboot.monitor.meter.binder.webmodule.WebModuleMetrics;
import com.melnetix.springboot.monitor.meter.export.prometheus.PrometheusScrapeEndpoint;
import com.melnetix.springboot.monitor.meter.prometheus.NamingConvertionFilter;
import com.melnetix.springboot.monitor.meter.prometheus.PrometheusConfig;
import com.melnetix.springboot.monitor.meter.prometheus.PrometheusMeterRegistry;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixWebServer;

import io.prometheus.client.CollectorRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;

/**
 * 统一度量注册器
 *
 */
@EnableConfigurationProperties(MonitorProperties.class)
@ConditionalOnClass(name = "org.springframework.boot.actuate.endpoint.annotation.Endpoint")
public class MonitorInitializer implements ApplicationListener<ApplicationReadyEvent>, DisposableBean {
    /**
     * Parent of every registry the monitor writes to; filters and binders are applied to it, and
     * child registries such as the Prometheus one are added under it.
     */
    private CompositeMeterRegistry meterRegistry;
    /**
     * Only MelneTixMetrics receives these tags; the shorter constructors pass an empty list.
     */
    private final Iterable<Tag> tags;
    /**
     * Built with the Prometheus client's autoDescribe flag set. It backs the Prometheus registry
     * created in configure and is what getCollectorRegistry returns.
     */
    private CollectorRegistry collectorRegistry;
    /**
     * Written in onApplicationEvent and read in destroy; volatile so that destroy, possibly on
     * another thread, sees the instance.
     */
    private volatile MelneTixMetrics twMetrics;
    /**
     * The GC binder's listeners sit on the platform beans; like twMetrics it is closed in destroy().
     */
    private volatile JvmGcMetrics jvmGcMetrics;
    /**
     * Binders added by other configuration, such as the servlet RequestMetrics; read once in
     * configure and appended after the built-in ones.
     */
    private final List<MeterBinder> meterBinders = new ArrayList<>();
    /**
     * Field-injected, so it is still null inside the constructors; it is first read in configure.
     */
    @Autowired
    private MonitorProperties properties;

    public MonitorInitializer() {
        // Default: a new empty composite and, through the next constructor, no tags.
        this(new CompositeMeterRegistry());
    }

    public MonitorInitializer(CompositeMeterRegistry meterRegistry) {
        this(meterRegistry, Collections.emptyList());
    }

    public MonitorInitializer(CompositeMeterRegistry meterRegistry, Iterable<Tag> tags) {
        this.meterRegistry = meterRegistry;
        this.collectorRegistry = new CollectorRegistry(true);
        this.tags = tags;
    }

    public CollectorRegistry getCollectorRegistry() {
        return collectorRegistry;
    }

    @Bean
    public PrometheusScrapeEndpoint twPrometheusEndpoint() {
        // The endpoint receives this initializer itself rather than one of its registries.
        return new PrometheusScrapeEndpoint(this);
    }

    //在应用完全启动后 初始化各个注册器和 度量过滤器
    @Override
    public void onApplicationEvent(ApplicationReadyEvent ready) {
        // Runs after ApplicationReadyEvent so the web server and its host children exist. The
        // manager may be null here, and null is passed on to both MelneTixMetrics and
        // ConnectorAndThreadPoolMetrics.
        ApplicationContext applicationContext = ready.getApplicationContext();
        Manager manager = findManager(applicationContext);
        // configure runs first so the filters sit on the composite before MelneTixMetrics
        // registers its meters.
        configure(manager);
        //配置TongWebMetrics
        twMetrics = new MelneTixMetrics(manager, tags);
        // Bound directly, outside MeterRegistryConfigurer and with no property switch, so it is
        // always active once the application is ready.
        twMetrics.bindTo(meterRegistry);
    }

    /**
     * tongweb独有属性
     * @param applicationContext
     * @return
     */
    private Manager findManager(ApplicationContext applicationContext) {
        //Manger 存在会话管理器 配置量 各个对象的数量等等信息
        Manager manager = null;
        // Returns null unless the context is a web server context running a MelneTixWebServer that
        // has at least one Context child.
        if (applicationContext instanceof WebServerApplicationContext) {
            WebServerApplicationContext context = (WebServerApplicationContext) applicationContext;
            WebServer webServer = context.getWebServer();
            if (webServer instanceof MelneTixWebServer) {
                // Only the first Context among the host's children is used, so with several
                // deployed applications only one Manager is passed on; a Context without a manager
                // also gives null.
                Context ctx = findContext((MelneTixWebServer) webServer);
                manager = ctx != null ? ctx.getManager() : null;
            }
        }
        return manager;
    }

    private Context findContext(MelneTixWebServer webServer) {
        // Walks the children in the order findChildren returns them and stops at the first
        // Context; a host with none gives null.
        for (Container child : webServer.getMelneTix().getHost().findChildren()) {
            if (child instanceof Context) {
                return (Context) child;
            }
        }
        return null;
    }

    //配置 TongWeb的各种Metrics度量类 在度量注册器上 使其工作
    private void configure(Manager manager) {
        //准备度量列表 并根据properties决定注册哪些类型
        List<MeterBinder> binders = new ArrayList<>(10);
        // Each Binder switch defaults to true, so every built-in binder below is added unless its
        // property sets enable to false.
        if(properties.getMemory().isEnable()){
            binders.add(new MemoryMetrics());
        }
        if (properties.getJvmMemoryPool().isEnable()) {
            binders.add(new JVMMemoryPoolMetrics());
        }
        if (properties.getProcess().isEnable()) {
            binders.add(new ProcessorMetrics());
        }
        if (properties.getUpTime().isEnable()) {
            binders.add(new UptimeMetrics());
        }
        if (properties.getFileDescriptor().isEnable()) {
            binders.add(new FileDescriptorMetrics());
        }
        if (properties.getGarbageCollector().isEnable()) {
            // Also kept in a field so destroy can close it; JvmGcInfoMetrics shares the same
            // switch.
            binders.add(jvmGcMetrics = new JvmGcMetrics());
            binders.add(new JvmGcInfoMetrics());
        }
        if (properties.getJvmThread().isEnable()) {
            binders.add(new JvmThreadMetrics());
        }
        if (properties.getCompilation().isEnable()) {
            binders.add(new CompilationMetrics());
        }
        if (properties.getClassLoading().isEnable()) {
            //jre的元数据
            binders.add(new ClassLoaderMetrics());
        }
        if (properties.getRuntime().isEnable()) {
            binders.add(new RuntimeMetrics());
        }
        if (properties.getOperatingSystem().isEnable()) {
            binders.add(new OperatingSystemMetrics());
        }

        //MelneTixMetrics -- Manager
        if (properties.getTwServer().isEnable()) {
            binders.add(new MelneTixServerMetrics(Collections.emptyList()));
        }
        if (properties.getConnectorAndThreadPool().isEnable()) {
            // Only this binder receives the Manager, which is null when no MelneTix Context was
            // found.
            binders.add(new ConnectorAndThreadPoolMetrics(manager, Collections.emptyList()));
        }
        if (properties.getDataSource().isEnable()) {
            binders.add(new DataSourceMetrics());
        }
        if (properties.getTransactionManager().isEnable()) {
            //TODO 事务信息
        }
        if (properties.getJca().isEnable()) {
            //JCA 信息
        }
        //Host -- Context
        if (properties.getWebModule().isEnable()) {
            binders.add(new WebModuleMetrics(Collections.emptyList()));
        }
        if (properties.getSessionManager().isEnable()) {
            binders.add(new SessionManagerMetrics(Collections.emptyList()));
        }
        if (properties.getLoader().isEnable()) {
            binders.add(new LoaderMetrics(Collections.emptyList()));
        }
        if (properties.getResourceCache().isEnable()) {
            binders.add(new ResourceCacheMetrics(Collections.emptyList()));
        }

        // Queued binders are bound after all built-in ones, in the order addMeterBinder received
        // them.
        binders.addAll(this.meterBinders);

        //准备度量过滤器
        List<MeterFilter> meterFilters = new ArrayList<>(10);
        // The property filter is registered ahead of the naming filter; both get the same
        // properties object.
        meterFilters.add(new PropertiesMeterFilter(properties));
        meterFilters.add(new NamingConvertionFilter(this.properties));

        /*
         * 如果 meterRegistry 中已存在用户添加的 PrometheusMeterRegistry 则直接复用
         * 否则使用本类的 collectorRegistry 创建一个并加入
         */
        if (properties.getPrometheus().isEnable()) {
            // A PrometheusMeterRegistry already added to the composite, for instance through
            // addMeterRegistry, is reused as it is, and no second one is created.
            PrometheusMeterRegistry customPrometheusMeterRegistry = getCustomPrometheusMeterRegistry();
            if (customPrometheusMeterRegistry == null) {
                // Uses the CollectorRegistry made in the constructor, the same one
                // getCollectorRegistry returns.
                PrometheusMeterRegistry prometheusMeterRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, this.collectorRegistry, Clock.SYSTEM);
                this.meterRegistry.add(prometheusMeterRegistry);
            }
        }

        //构建 配置器 MeterRegistryConfigurer 传入度量过滤器度量器 和 是否加入全局注册器
        MeterRegistryConfigurer configurer = new MeterRegistryConfigurer(meterFilters, binders,
                properties.isUseGlobalRegistry());
        // Also adds the composite to Metrics.globalRegistry when useGlobalRegistry is true, which
        // is the default; destroy removes it again.
        configurer.configure(this.meterRegistry);
    }

    /**
     * 暴露给用户添加注册器的方法
     *
     * @param meterRegistry
     */
    public void addMeterRegistry(MeterRegistry meterRegistry) {
        // Adds a child under the composite. A PrometheusMeterRegistry passed in before the
        // application is ready replaces the one configure would create.
        this.meterRegistry.add(meterRegistry);
    }

    /**
     * Keeps a binder to be bound with the monitor's own binders, after its filters, once the
     * application is ready.
     */
    public void addMeterBinder(MeterBinder meterBinder) {
        this.meterBinders.add(meterBinder);
    }

    /**
     * 查找已加入的PrometheusMeterRegistry，不存在时返回null
     */
    public PrometheusMeterRegistry getCustomPrometheusMeterRegistry() {
        // The AtomicReference is only a holder the lambda can write into; when several Prometheus
        // registries are present, the last one iterated wins.
        AtomicReference<PrometheusMeterRegistry> result = new AtomicReference<>();
        this.meterRegistry.getRegistries().forEach(registry -> {
            if (registry instanceof PrometheusMeterRegistry) {
                result.set((PrometheusMeterRegistry) registry);
            }
        });
        return result.get();
    }

    @Override
    public void destroy() {
        // Both fields stay null if the application never became ready; jvmGcMetrics is also null
        // when the GC switch is off.
        if (twMetrics != null) {
            twMetrics.close();
        }
        if (jvmGcMetrics != null) {
            jvmGcMetrics.close();
        }
        // Called even if the composite was never added to the global registry.
        Metrics.removeRegistry(this.meterRegistry);
    }
}
