/*
 * Applies a fixed set of meter filters and binders to a given MeterRegistry, and can also add that
 * registry to the global Metrics registry. MonitorInitializer builds one and calls configure on
 * its composite registry.
 */
package com.melnetix.springboot.v1.x.monitor.meter.autoconfig;

import com.melnetix.commons.monitor.core.instrument.MeterRegistry;
import com.melnetix.commons.monitor.core.instrument.Metrics;
import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;
import com.melnetix.commons.monitor.core.instrument.config.MeterFilter;

import java.util.Collections;
import java.util.List;

/*****************************************
 * 配置指定注册表，添加过滤器
 *
 ****************************************/
class MeterRegistryConfigurer {

    private final List<MeterFilter> filters;

    private final List<MeterBinder> binders;

    private final boolean addToGlobalRegistry;

    MeterRegistryConfigurer(List<MeterFilter> filters, List<MeterBinder> binders, boolean addToGlobalRegistry) {
        this.filters = filters;
        this.binders = binders;
        this.addToGlobalRegistry = addToGlobalRegistry;
    }

    /**
     * Filters are added before binders run, so every meter the binders register is created with
     * the filters already in place.
     */
    void configure(MeterRegistry registry) {
        // 设置过滤器
        addFilters(registry);
        // 绑定监控对象数据采集器
        addBinders(registry);
        // The identity check keeps the global registry from being added to itself when it is the
        // one passed in.
        if (this.addToGlobalRegistry && registry != Metrics.globalRegistry) {
            Metrics.addRegistry(registry);
        }
    }

    private void addFilters(MeterRegistry registry) {
        getOrEmpty(this.filters).forEach(registry.config()::meterFilter);
    }

    private void addBinders(MeterRegistry registry) {
        getOrEmpty(this.binders).forEach((binder) -> binder.bindTo(registry));
    }

    private <T> List<T> getOrEmpty(List<T> list) {
        // Null lists count as empty, so a configurer built with null filters or binders still
        // works.
        return (list != null) ? list : Collections.emptyList();
    }

}
