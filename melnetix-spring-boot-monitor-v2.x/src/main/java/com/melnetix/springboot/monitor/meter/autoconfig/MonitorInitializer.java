/*
 * Builds the monitoring meters once the Spring application is ready. The ready event triggers a
 * lookup of the session Manager of the embedded MelneTix server's first web Context. configure
 * then collects the MeterBinders of each metric group whose enable flag is set in
 * MonitorProperties. It adds a Prometheus registry backed by this class's own CollectorRegistry
 * unless one is already present, and hands binders, filters and the composite registry to
 * MeterRegistryConfigurer. Registries given to addMeterRegistry before the event take part in that
 * setup.
 */
package com.melnetix.springboot.monitor.meter.autoconfig;

import com.melnetix.commons.monitor.core.instrument.Clock;
import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;
import com.melnetix.commons.monitor.core.instrument.composite.CompositeMeterRegistry;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilter;
import com.melnetix.container.Container;
import com.melnetix.container.Context;
import com.melnetix.container.Manager;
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
import com.melnetix.springboot.monitor.meter.binder.server.LicenseServerInfoMetrics;
import com.melnetix.springboot.monitor.meter.binder.system.FileDescriptorMetrics;
import com.melnetix.springboot.monitor.meter.binder.system.OperatingSystemMetrics;
import com.melnetix.springboot.monitor.meter.binder.system.ProcessorMetrics;
import com.melnetix.springboot.monitor.meter.binder.system.UptimeMetrics;
import com.melnetix.springboot.monitor.meter.binder.webmodule.WebModuleMetrics;
import com.melnetix.springboot.monitor.meter.export.prometheus.PrometheusScrapeEndpoint;
import com.melnetix.springboot.monitor.meter.prometheus.NamingConvertionFilter;
import com.melnetix.springboot.monitor.meter.prometheus.PrometheusConfig;
import com.melnetix.springboot.monitor.meter.prometheus.PrometheusMeterRegistry;
import com.melnetix.springboot.starter.MelneTixServer;

import io.prometheus.client.CollectorRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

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
 * Loaded only when Spring Boot Actuator's Endpoint annotation class is present; also binds
 * MonitorProperties, which configure reads for every enable flag.
 */
@EnableConfigurationProperties(value = MonitorProperties.class)
@ConditionalOnClass(name = "org.springframework.boot.actuate.endpoint.annotation.Endpoint")
public class MonitorInitializer implements ApplicationListener<ApplicationReadyEvent> {


    @Autowired
    private MonitorProperties properties;

    @Autowired
    private ApplicationContext applicationContext;


    /**
     * Created in the constructor with auto-describe on, as a separate instance rather than
     * CollectorRegistry.defaultRegistry; getCollectorRegistry exposes it.
     */
    private CollectorRegistry collectorRegistry;

    /**
     * Parent registry handed to MeterRegistryConfigurer; the Prometheus registry and any registry
     * from addMeterRegistry become its children.
     */
    private CompositeMeterRegistry meterRegistry = new CompositeMeterRegistry();



    public MonitorInitializer() {
        collectorRegistry = new CollectorRegistry(true);

    }

    public CollectorRegistry getCollectorRegistry() {
        return collectorRegistry;
    }

    @Bean
    public PrometheusScrapeEndpoint twPrometheusEndpoint() {
        // The endpoint receives this object rather than a registry, so it can reach
        // getCollectorRegistry.
        return new PrometheusScrapeEndpoint(this);
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // Uses the context carried by the event, which holds the running web server.
        ApplicationContext applicationContext = event.getApplicationContext();
        Manager manager = findManager(applicationContext);
        configure(manager);
    }

    /**
     * Returns null when the context is not a web server context or its server is not a
     * MelneTixServer. That null manager is passed on to ConnectorAndThreadPoolMetrics.
     */
    private Manager findManager(ApplicationContext applicationContext) {
        if (applicationContext instanceof WebServerApplicationContext) {
            WebServer webServer = ((WebServerApplicationContext) applicationContext).getWebServer();
            if (webServer instanceof MelneTixServer) {
                Context context = findContext((MelneTixServer) webServer);
                return context.getManager();
            }
        }
        return null;
    }

    /**
     * Returns the first Context child of the server's host in findChildren order, so with several
     * web applications only that one's Manager is used; returns null when the host has no Context
     * child.
     */
    private Context findContext(MelneTixServer melneTixServer) {
        for (Container container : melneTixServer.getServletContainer().getHost().findChildren()) {
            if (container instanceof Context) {
                return (Context) container;
            }
        }
        return null;
    }

    private void configure(Manager manager) {
        // The ArrayList grows as needed, up to nineteen binders when every flag is on; binders
        // keep the order of the checks below.
        List<MeterBinder> binders = new ArrayList<>(10);
        if (properties.getMemory().isEnable()) {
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

        // This one flag adds two binders, JvmGcMetrics and JvmGcInfoMetrics.
        if (properties.getGarbageCollector().isEnable()) {
            binders.add(new JvmGcMetrics());
            binders.add(new JvmGcInfoMetrics());
        }

        if (properties.getJvmThread().isEnable()) {
            binders.add(new JvmThreadMetrics());
        }

        if (properties.getCompilation().isEnable()) {
            binders.add(new CompilationMetrics());
        }

        if (properties.getClassLoading().isEnable()) {
            binders.add(new ClassLoaderMetrics());
        }

        if (properties.getRuntime().isEnable()) {
            binders.add(new RuntimeMetrics());
        }

        if (properties.getOperatingSystem().isEnable()) {
            binders.add(new OperatingSystemMetrics());
        }

        if (properties.getTwServer().isEnable()) {
            binders.add(new LicenseServerInfoMetrics(Collections.emptyList()));
        }

        if (properties.getConnectorAndThreadPool().isEnable()) {
            // Receives the manager found at startup, which is null when the server is not a
            // MelneTixServer.
            binders.add(new ConnectorAndThreadPoolMetrics(manager, Collections.emptyList()));
        }

        if (properties.getDataSource().isEnable()) {
            binders.add(new DataSourceMetrics());
        }

        if (properties.getTransactionManager().isEnable()) {
        }

        if (properties.getJca().isEnable()) {
        }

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


        // Both filters are built from the same properties and passed in this order to
        // MeterRegistryConfigurer.
        List<MeterFilter> meterFilters = new ArrayList<>(10);
        meterFilters.add(new PropertiesMeterFilter(properties));
        meterFilters.add(new NamingConvertionFilter(properties));

        // A PrometheusMeterRegistry already in the composite, for example one given to
        // addMeterRegistry, is kept and no second one is created. Only a registry built here is
        // wired to collectorRegistry, and with the flag off none is built.
        if (properties.getPrometheus().isEnable()) {
            PrometheusMeterRegistry prometheusMeterRegistry = getCustomPrometheusMeterRegistry();
            if (null == prometheusMeterRegistry) {
                prometheusMeterRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, collectorRegistry, Clock.SYSTEM);
                meterRegistry.add(prometheusMeterRegistry);
            }
        }

        // Runs after any Prometheus child is added, so the composite already holds it when
        // MeterRegistryConfigurer receives it; useGlobalRegistry is passed through as read.
        new MeterRegistryConfigurer(meterFilters, binders, properties.isUseGlobalRegistry()).configure(meterRegistry);

    }

    /**
     * Adds a child to the composite; a PrometheusMeterRegistry added before the ready event stops
     * configure from creating its own.
     */
    public void addMeterRegistry(MeterRegistry meterRegistry) {
        this.meterRegistry.add(meterRegistry);
    }

    /**
     * Scans the composite's children and returns the last PrometheusMeterRegistry seen, or null if
     * there is none. The AtomicReference is only a holder the lambda can write to, since a local
     * variable cannot be reassigned inside it. With two Prometheus children, the later one in
     * iteration order is returned.
     */
    public PrometheusMeterRegistry getCustomPrometheusMeterRegistry() {
        AtomicReference<PrometheusMeterRegistry> result = new AtomicReference<>();
        meterRegistry.getRegistries().forEach(registry -> {
            if (registry instanceof PrometheusMeterRegistry){
                result.set((PrometheusMeterRegistry) registry);
            }
        });
        return result.get();
    }



}
