/*
 * Removes the stock webfluxMetrics bean definition before any beans are instantiated. This stops
 * it from running alongside the MelneTix metrics filter.
 */
package com.melnetix.springboot.autoconfigure.metrics.web.reactive;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

public class MetricsBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor {
    private final Log logger = LogFactory.getLog(getClass());
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        // The existence check keeps startup working when the stock metrics configuration has not
        // registered this bean.
        if (registry.containsBeanDefinition("webfluxMetrics")){
            registry.removeBeanDefinition("webfluxMetrics");
        }
    }

    /**
     * Registers a bare definition of the given type under the given name, with no constructor
     * arguments or properties set.
     */
    public void registerBean(BeanDefinitionRegistry registry,Class<?> requiredType,String name){
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(requiredType);
        registry.registerBeanDefinition(name, beanDefinitionBuilder.getBeanDefinition());
    }
}
