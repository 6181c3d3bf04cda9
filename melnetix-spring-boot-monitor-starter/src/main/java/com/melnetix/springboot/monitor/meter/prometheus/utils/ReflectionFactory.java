/*
 * Loads a class by name and calls its public constructor that takes a List, passing the binders
 * and dropping the new instance. Errors from the lookup or the construction propagate to the
 * caller.
 */
package com.melnetix.springboot.monitor.meter.prometheus.utils;

import com.melnetix.commons.monitor.core.instrument.binder.MeterBinder;

import java.lang.reflect.Constructor;
import java.util.List;

public class ReflectionFactory {
    public static void register(String className, List<MeterBinder> binders) throws Exception {
        Class clazz = Class.forName(className);
        Constructor constructor = clazz.getConstructor(List.class);
        constructor.newInstance(binders);
    }
}
