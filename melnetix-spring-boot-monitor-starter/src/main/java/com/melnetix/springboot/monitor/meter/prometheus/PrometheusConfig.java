/*
 * Prometheus registry settings read by name through PropertyValidator from the key lookup this
 * config implements. Each getter has a default for when its property is absent: descriptions on, a
 * one-minute step and the Prometheus histogram flavor. DEFAULT returns null for every key, so with
 * it the getters fall back to the values in their orElse calls.
 */
package com.melnetix.springboot.monitor.meter.prometheus;

import com.melnetix.commons.monitor.core.instrument.config.MeterRegistryConfig;
import com.melnetix.commons.monitor.core.instrument.config.MeterRegistryConfigValidator;
import com.melnetix.commons.monitor.core.instrument.config.validate.PropertyValidator;
import com.melnetix.commons.monitor.core.instrument.config.validate.Validated;

import java.time.Duration;

public interface PrometheusConfig extends MeterRegistryConfig {
    PrometheusConfig DEFAULT = k -> null;

    @Override
    default String prefix() {
        return "prometheus";
    }

    /**
     * Enable descriptions.
     *
     * @return True is descriptions are enabled. default is true.
     */
    default boolean descriptions() {
        return PropertyValidator.getBoolean(this, "descriptions").orElse(true);
    }

    /**
     * The step size.
     */
    default Duration step() {
        return PropertyValidator.getDuration(this, "step").orElse(Duration.ofMinutes(1));
    }

    /**
     * Flavor of histogram to provide to Prometheus.
     */
    default HistogramFlavor histogramFlavor() {
        return PropertyValidator.getEnum(this, HistogramFlavor.class, "histogramFlavor").orElse(HistogramFlavor.Prometheus);
    }

    @Override
    default Validated<?> validate() {
        // Combines the required checks on step and histogramFlavor into one Validated result, so a
        // failure in either shows up when validating.
        return MeterRegistryConfigValidator.checkAll(this,
                MeterRegistryConfigValidator.checkRequired("step", PrometheusConfig::step),
                MeterRegistryConfigValidator.checkRequired("histogramFlavor", PrometheusConfig::histogramFlavor)
        );
    }

}
