/*
 * Registers servlet static-resource handlers, and stays active only while the repair property is
 * absent or set to false. addResourceHandlers reads the resource and MVC settings held in the two
 * injected fields. It maps webjars once, then maps the static path pattern to the configured
 * locations with the servlet context root placed first. Both handlers share one cache period and
 * one Cache-Control header.
 */
package com.melnetix.springboot.autoconfigure;

import com.melnetix.juli.logging.Log;
import com.melnetix.juli.logging.LogFactory;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.WebProperties;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcProperties;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The missing-bean check is by this class's own name, so a bean already registered under that name
 * suppresses this one.
 */
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnMissingBean(name = {"com.melnetix.springboot.autoconfigure.StaticResourcesAutoConfigure"})
@ConditionalOnClass(name = {"org.springframework.boot.autoconfigure.web.WebProperties"})
@ConditionalOnProperty(name = {"server.melnetix.staticresources.repair.routes.conflicting"},
        havingValue = "false", matchIfMissing = true)
public class StaticResourcesAutoConfigure implements WebMvcConfigurer {

    private static final Log logger = LogFactory.getLog(StaticResourcesAutoConfigure.class);
    @Autowired
    private WebProperties webProperties;

    @Autowired
    private WebMvcProperties mvcProperties;

    // The servlet context root is placed ahead of the configured static locations, so a file under
    // the web application root is found before a classpath copy.
    private static final String[] SERVLET_RESOURCE_LOCATIONS = { "/" };

    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // When spring.web.resources.add-mappings is false, neither the webjars handler nor the
        // static handler is registered.
        if (!this.webProperties.getResources().isAddMappings()) {
            logger.debug("Default resource handling disabled");
            return;
        }
        Duration cachePeriod = this.webProperties.getResources().getCache().getPeriod();
        CacheControl cacheControl = this.webProperties.getResources().getCache().getCachecontrol().toHttpCacheControl();
        if (!registry.hasMappingForPattern("/webjars/**")) {
            registry.addResourceHandler("/webjars/**")
                    .addResourceLocations("classpath:/META-INF/resources/webjars/").
                    setCachePeriod(getSeconds(cachePeriod))
                    .setCacheControl(cacheControl);
        }
        String staticPathPattern = this.mvcProperties.getStaticPathPattern();
        // Unlike webjars, this pattern is added without checking for an existing mapping.
        registry.addResourceHandler(staticPathPattern)
                .addResourceLocations(
                        optimizeResourceLocations(this.webProperties.getResources().getStaticLocations()))
                .setCachePeriod(getSeconds(cachePeriod)).setCacheControl(cacheControl);
    }

    // Prepends "/" unless it is already first, e.g. [classpath:/static/, classpath:/public/]
    // becomes [/, classpath:/static/, classpath:/public/]; null or empty input yields just [/].
    private String[] optimizeResourceLocations(String[] originStaticLocations ){
        if(originStaticLocations == null || originStaticLocations.length < 1){
            return SERVLET_RESOURCE_LOCATIONS;
        }

        String[] optimizationStaticLocations;
        String firstLocation = originStaticLocations[0];
        // Only the first entry is compared, so a "/" at a later position is left where it is.
        if(!firstLocation.equals(SERVLET_RESOURCE_LOCATIONS[0])){
            optimizationStaticLocations = new String[originStaticLocations.length + SERVLET_RESOURCE_LOCATIONS.length];
            System.arraycopy(SERVLET_RESOURCE_LOCATIONS,0,optimizationStaticLocations,0,SERVLET_RESOURCE_LOCATIONS.length);
            System.arraycopy(originStaticLocations,0,optimizationStaticLocations,SERVLET_RESOURCE_LOCATIONS.length,originStaticLocations.length);
        }else{
            optimizationStaticLocations = originStaticLocations;
        }
        return optimizationStaticLocations;
    }

    // Converts the cache period to whole seconds and drops any fraction, e.g. 90 minutes gives
    // 5400; with no period it returns null, which leaves the period unset.
    private Integer getSeconds(Duration cachePeriod) {
        return (cachePeriod != null) ? (int) cachePeriod.getSeconds() : null;
    }
}
