package com.melnetix.springboot.v1.x.monitor.meter.prometheus;

import com.melnetix.commons.monitor.core.instrument.config.MeterRegistryConfig;
import com.melnetix.commons.monitor.core.instrument.config.MeterRegistryConfigValidator;
import com.melnetix.commons.monitor.core.instrument.config.validate.PropertyValidator;
import com.melnetix.commons.monitor.core.instrument.config.validate.Validated;

import java.time.Duration;

/**
 * {@link MeterRegistryConfig} for Prometheus.
 *
 */
public interface PrometheusConfig extends MeterRegistryConfig {

    /**
     * Prometheus configuration defaults.
     */
    PrometheusConfig DEFAULT = k -> null;

    @Override
    default String prefix() {
        return "prometheus";
    }

    /**
     * Return if descriptions should be enabled.
     * @return {@code true} if descriptions are enabled
     */
    default boolean descriptions() {
        // Descriptions stay on unless the property is set.
        return PropertyValidator.getBoolean(this, "descriptions").orElse(true);
    }

    /**
     * The step size (i.e., reporting frequency) to use. The default value is {@code 60s}.
     * @return the step size to use
     */
    default Duration step() {
        // If unset, samples are reported every minute.
        return PropertyValidator.getDuration(this, "step").orElse(Duration.ofMinutes(1));
    }

    /**
     * The histogram flavor, {@link HistogramFlavor#Prometheus} by default.
     * @return the histogram flavor to use
     */
    default HistogramFlavor histogramFlavor() {
        // If unset, Prometheus buckets are used.
        return PropertyValidator.getEnum(this, HistogramFlavor.class, "histogramFlavor")
                .orElse(HistogramFlavor.Prometheus);
    }

    @Override
    default Validated<?> validate() {
        // Both checked properties have defaults above, so they resolve even when nothing is
        // configured.
        return MeterRegistryConfigValidator.checkAll(this,
                MeterRegistryConfigValidator.checkRequired("step", PrometheusConfig::step),
                MeterRegistryConfigValidator.checkRequired("histogramFlavor", PrometheusConfig::histogramFlavor));
    }

}
