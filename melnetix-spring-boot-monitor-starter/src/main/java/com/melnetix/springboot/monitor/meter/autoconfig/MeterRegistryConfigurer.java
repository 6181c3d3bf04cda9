/*
 * Applies one fixed list of meter filters and one of binders to a registry, then, if asked, adds
 * that registry to the global Metrics composite. MonitorInitializer builds a single configurer and
 * calls configure once on its composite.
 */
package com.melnetix.springboot.monitor.meter.autoconfig;

import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Metrics;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilter;

import java.util.Collections;
import java.util.List;

/**
 * This is a simple class responsible for configurational stuff concerning the
 * <code>MeterRegistry</code>.
 * The <code>MeterRegistry</code>s that should be configured are passed to the method
 * "configure(MeterRegistry)" one by one.
 */
class MeterRegistryConfigurer {

    private final List<MeterFilter> filters;

    private final List<MeterBinder> binders;

    /**
     * When true, configure also joins the registry to Metrics.globalRegistry.
     */
    private final boolean addToGlobalRegistry;

    MeterRegistryConfigurer(List<MeterFilter> filters, List<MeterBinder> binders,
                            boolean addToGlobalRegistry) {
        this.filters = filters;
        this.binders = binders;
        this.addToGlobalRegistry = addToGlobalRegistry;
    }

    /**
     * Filters go on before any binder registers a meter, so they are in place for every meter the
     * binders create.
     */
    void configure(MeterRegistry registry) {
        addFilters(registry);
        addBinders(registry);
        // The identity check keeps the global registry from being added into itself.
        if (addToGlobalRegistry && registry != Metrics.globalRegistry) {
            Metrics.addRegistry(registry);
        }
    }

    private void addFilters(MeterRegistry registry) {
        getOrEmpty(filters).forEach(registry.config()::meterFilter);
    }

    private void addBinders(MeterRegistry registry) {
        getOrEmpty(binders).forEach(binder -> binder.bindTo(registry));
    }

    /**
     * Null lists count as empty, so either constructor argument may be null.
     */
    private <T> List<T> getOrEmpty(List<T> list) {
        return list != null ? list : Collections.emptyList();
    }

}
