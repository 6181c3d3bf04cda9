/*
 * Sets up meter collection once the application is ready. It finds the session manager of the
 * embedded MelneTix web context, picks binders by the enable flags in MonitorProperties, and binds
 * them through MeterRegistryConfigurer to a composite registry. Its CollectorRegistry is created
 * in the constructor and read by MelneTixMonitorMvcEndpoint for /prometheus; the default
 * PrometheusMeterRegistry is built on that same CollectorRegistry. Registries given to
 * addMeterRegistry must arrive before the ready event, because the custom Prometheus check runs
 * inside configure. The class applies only when the actuator Endpoint class is present.
 */
package com.melnetix.springboot.v1.x.monitor.meter.autoconfig;

import com.melnetix.commons.monitor.core.instrument.Clock;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;
import com.melnetix.commons.monitor.core.instrument.composite.CompositeMeterRegistry;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilter;
import com.melnetix.container.Container;
import com.melnetix.container.Context;
import com.melnetix.container.Manager;
import com.melnetix.springboot.v1.x.embed.MelneTixEmbedServletContainer;
import com.melnetix.springboot.v1.x.monitor.meter.binder.connector.ConnectorAndThreadPoolMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.datasource.DataSourceMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.jvm.ClassLoaderMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.jvm.CompilationMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.jvm.JVMMemoryPoolMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.jvm.JvmGcInfoMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.jvm.JvmGcMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.jvm.JvmThreadMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.jvm.MemoryMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.loader.LoaderMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.manager.SessionManagerMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.resource.ResourceCacheMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.runtime.RuntimeMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.server.MelneTixServerMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.system.FileDescriptorMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.system.OperatingSystemMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.system.ProcessorMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.system.UptimeMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.binder.webmodule.WebModuleMetrics;
import com.melnetix.springboot.v1.x.monitor.meter.prometheus.NamingConvertionFilter;
import com.melnetix.springboot.v1.x.monitor.meter.prometheus.PrometheusConfig;
import com.melnetix.springboot.v1.x.monitor.meter.prometheus.PrometheusMeterRegistry;

import io.prometheus.client.CollectorRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.embedded.EmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Import;

/*****************************************
 * 监控数据自动收集器
 *
 ****************************************/
@Import(PrometheusConfiguration.class)
@EnableConfigurationProperties(MonitorProperties.class)
@ConditionalOnClass(name = { "org.springframework.boot.actuate.endpoint.Endpoint"})
public class MonitorInitializer implements ApplicationListener<ApplicationReadyEvent> {

    @Autowired
    private MonitorProperties properties;

    // The true argument turns on the Prometheus client's auto-describe, so a collector without its
    // own describe method is collected once at registration to learn its names.
    private CollectorRegistry collectorRegistry;

    // Holds every registry from addMeterRegistry, plus the default one when Prometheus is enabled
    // and none was supplied; configure binds all meters through this composite.
    private CompositeMeterRegistry meterRegistry = new CompositeMeterRegistry();

    public MonitorInitializer() {
        collectorRegistry = new CollectorRegistry(true);
    }

    // MelneTixMonitorMvcEndpoint writes this registry's samples. It is the one the default
    // PrometheusMeterRegistry is built on, not necessarily the one a custom registry uses.
    public CollectorRegistry getCollectorRegistry() {
        return collectorRegistry;
    }

    /**
     * Handle an application event.
     *
     * @param event the event to respond to
     */
    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // Each ready event triggers a full configure pass on the same composite, with new binder
        // and filter instances.
        ApplicationContext applicationContext =  event.getApplicationContext();
        // 根据ApplicationContext实例类型探测tongweb manager
        Manager manager = findManager(applicationContext);
        // The manager is null for non-MelneTix or non-embedded contexts. It is passed on to
        // ConnectorAndThreadPoolMetrics as is.
        configure(manager);
    }

    // 根据ApplicationContext实例类型探测tongweb manager
    private Manager findManager(ApplicationContext applicationContext) {
        // Only an embedded web context whose container is a MelneTixEmbedServletContainer yields a
        // manager; a non-web context, or another container, falls through to null.
        if (applicationContext instanceof EmbeddedWebApplicationContext) {
            EmbeddedWebApplicationContext embeddedWebApplicationContext = (EmbeddedWebApplicationContext)applicationContext;
            EmbeddedServletContainer servletContainer = embeddedWebApplicationContext.getEmbeddedServletContainer();
            if (servletContainer instanceof MelneTixEmbedServletContainer) {
                MelneTixEmbedServletContainer melnetixWebServer = (MelneTixEmbedServletContainer)servletContainer;
                // The manager comes from the first Context child of the host; with several web
                // applications the others are not looked at.
                Context context = findContext(melnetixWebServer);
                return context.getManager();
            }
        }
        return null;
    }

    private Context findContext(MelneTixEmbedServletContainer melnetixWebServer) {
        // Children are scanned in the order findChildren returns them and the first Context wins;
        // null is returned when the host has none.
        for (Container container : melnetixWebServer.getServletContainer().getHost().findChildren()) {
            if (container instanceof Context) {
                return (Context) container;
            }
        }
        return null;
    }

    // Each enabled flag adds its binders to the list, in the order written. Then two filters are
    // set, PropertiesMeterFilter before NamingConvertionFilter, both given the same properties.
    // Finally MeterRegistryConfigurer applies the filters, the binders and the useGlobalRegistry
    // flag to the composite.
    private void configure(Manager manager) {
        // 10 is only the starting capacity; more than ten enabled binders simply grow the list.
        List<MeterBinder> binders = new ArrayList<MeterBinder>(10);
        // jvm memory
        if (properties.getMemory().isEnable()) {
            binders.add(new MemoryMetrics());
        }
        // jvm memory pool
        if (properties.getJvmMemoryPool().isEnable()) {
            binders.add(new JVMMemoryPoolMetrics());
        }
        // system process
        if (properties.getProcess().isEnable()) {
            binders.add(new ProcessorMetrics());
        }
        // system uptime
        if (properties.getUpTime().isEnable()) {
            binders.add(new UptimeMetrics());
        }
        // system file descriptor
        if (properties.getFileDescriptor().isEnable()) {
            binders.add(new FileDescriptorMetrics());
        }
        // jvm-gc
        if (properties.getGarbageCollector().isEnable()) {
            // One flag adds two binders: for example, with only the memory and garbage-collector
            // flags on, the list holds MemoryMetrics, JvmGcMetrics and JvmGcInfoMetrics.
            binders.add(new JvmGcMetrics());
            binders.add(new JvmGcInfoMetrics());
        }
        // jvm thread
        if (properties.getJvmThread().isEnable()) {
            binders.add(new JvmThreadMetrics());
        }
        // jvm compilation
        if (properties.getCompilation().isEnable()) {
            binders.add(new CompilationMetrics());
        }
        // jvm classLoading
        if (properties.getClassLoading().isEnable()) {
            binders.add(new ClassLoaderMetrics());
        }
        // system runtime
        if (properties.getRuntime().isEnable()) {
            binders.add(new RuntimeMetrics());
        }
        // system OS
        if (properties.getOperatingSystem().isEnable()) {
            binders.add(new OperatingSystemMetrics());
        }
        // melnetix server
        if (properties.getTwServer().isEnable()) {
            binders.add(new MelneTixServerMetrics(Collections.emptyList()));
        }
        // melnetix connector and ThreadPool
        if (properties.getConnectorAndThreadPool().isEnable()) {
            // This is the only binder that receives the manager; the others here take no argument
            // or an empty list.
            binders.add(new ConnectorAndThreadPoolMetrics(manager, Collections.emptyList()));
        }
        // jdbc datasources
        if (properties.getDataSource().isEnable()) {
            binders.add(new DataSourceMetrics());
        }
        // transaction manager
        if (properties.getTransactionManager().isEnable()) {
        }
        // jca
        if (properties.getJca().isEnable()) {
        }
        // web module (melnetix.webmodule)
        if (properties.getWebModule().isEnable()) {
            binders.add(new WebModuleMetrics(Collections.emptyList()));
        }
        // session manager (melnetix.session.manager)
        if (properties.getSessionManager().isEnable()) {
            binders.add(new SessionManagerMetrics(Collections.emptyList()));
        }
        // loader (melnetix.loader)
        if (properties.getLoader().isEnable()) {
            binders.add(new LoaderMetrics(Collections.emptyList()));
        }
        // resource cache
        if (properties.getResourceCache().isEnable()) {
            binders.add(new ResourceCacheMetrics(Collections.emptyList()));
        }

        // 添加过滤器
        List<MeterFilter> meterFilters = new ArrayList<>(10);
        // 根据配置项过滤
        meterFilters.add(new PropertiesMeterFilter(properties));
        // prometheus注册表的过滤器
        meterFilters.add(new NamingConvertionFilter(properties));

        // 注册表可通过addMeterRegistry自定义添加，未添加时默认创建Prometheus注册表
        if (properties.getPrometheus().isEnable()) {
            // A PrometheusMeterRegistry already in the composite counts as custom. In that case no
            // default is built, and nothing is tied to this class's collectorRegistry unless the
            // custom registry was built on it.
            PrometheusMeterRegistry prometheusMeterRegistry = getCustomPrometheusMeterRegistry();
            if (prometheusMeterRegistry == null) {
                // The default uses PrometheusConfig.DEFAULT, the shared collectorRegistry and the
                // system clock, and joins the composite before configure runs. With the Prometheus
                // flag off, the composite keeps only registries from addMeterRegistry.
                prometheusMeterRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, collectorRegistry, Clock.SYSTEM);
                meterRegistry.add(prometheusMeterRegistry);
            }
        }

        // 对注册表和数据收集器进行绑定
        new MeterRegistryConfigurer(
                meterFilters, binders, properties.isUseGlobalRegistry()
        ).configure(meterRegistry);

    }

    // Added registries join the same composite that configure binds; one added after the ready
    // event is missed by the custom Prometheus check.
    public void addMeterRegistry(MeterRegistry meterRegistry) {
        this.meterRegistry.add(meterRegistry);
    }

    // Returns the last PrometheusMeterRegistry met while iterating getRegistries(), or null when
    // there is none; for registries [P1, other, P2] the result is P2. The AtomicReference holds
    // the match because a lambda cannot assign a local variable. After configure ran with no
    // custom registry, this returns the default one.
    public PrometheusMeterRegistry getCustomPrometheusMeterRegistry()
    {
        AtomicReference<PrometheusMeterRegistry> result = new AtomicReference<>();
        this.meterRegistry.getRegistries().forEach(registry -> {
            if (registry instanceof PrometheusMeterRegistry)
            {
                result.set((PrometheusMeterRegistry)registry);
            }
        });
        return result.get();
    }
}
