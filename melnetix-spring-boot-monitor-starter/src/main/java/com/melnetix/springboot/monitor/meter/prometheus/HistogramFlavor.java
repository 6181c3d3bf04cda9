/*
 * Enumerates two histogram flavors: Prometheus and VictoriaMetrics.
 */
package com.melnetix.springboot.monitor.meter.prometheus;

/**
 * Histogram flavors.
 *
 */
public enum HistogramFlavor {

    Prometheus,

    VictoriaMetrics

}
