package com.melnetix.springboot.monitor.meter.binder.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Text forms of lists and maps for tag values.
 */
public final class BinderUtils {

    private BinderUtils() {
    }

    /**
     * The items joined by commas: {@code [a, b]} gives {@code "a,b"}.
     */
    public static String listToString(List<?> list) {
        return list.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * The entries as {@code key=value} joined by commas.
     */
    public static String mapToString(Map<?, ?> map) {
        return map.entrySet().stream().map((entry) -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(","));
    }

}
