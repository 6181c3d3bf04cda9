package com.melnetix.springboot.autoconfigure.web.servlet;

import com.melnetix.container.filters.CorsFilter;
import com.melnetix.springboot.autoconfigure.web.ServerProperties;

import jakarta.servlet.Filter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;

/**
 * @className: CorsFilterAutoConfigure
 */
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class CorsFilterAutoConfigure {

    private final ServerProperties serverProperties;

    public CorsFilterAutoConfigure(ServerProperties serverProperties) {
        this.serverProperties = serverProperties;
    }

    /**
     * Created only when server.melnetix.filter.cors.enabled is exactly "true"; any other value, or
     * no value, leaves this filter unregistered.
     */
    @Bean
    @ConditionalOnProperty(name = "server.melnetix.filter.cors.enabled", havingValue = "true")
    public FilterRegistrationBean<Filter> customizeCors() {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new CorsFilter());

        // Fully qualified because this properties class has the same simple name as the imported
        // container filter.
        com.melnetix.springboot.autoconfigure.web.properties.CorsFilter corsFilter =
                this.serverProperties.getMelnetix().getFilter().getCors();

        boolean supportCredentials = corsFilter.isSupportCredentials();
        // Always written, even when false, unlike the optional string settings below.
        registration.addInitParameter("cors.support.credentials", String.valueOf(supportCredentials));

        String allowedOrigins = corsFilter.getAllowedOrigins();
        // A null or empty value adds no parameter, so the filter uses its own default rather than
        // an empty string.
        if (!StringUtils.isEmpty(allowedOrigins)) {
            registration.addInitParameter("cors.allowed.origins", allowedOrigins);
        }

        String allowedMethods = corsFilter.getAllowedMethods();
        if (!StringUtils.isEmpty(allowedMethods)) {
            registration.addInitParameter("cors.allowed.methods", allowedMethods);
        }

        String allowedHeaders = corsFilter.getAllowedHeaders();
        if (!StringUtils.isEmpty(allowedHeaders)) {
            registration.addInitParameter("cors.allowed.headers", allowedHeaders);
        }

        String exposedHeaders = corsFilter.getExposedHeaders();
        if (!StringUtils.isEmpty(exposedHeaders)) {
            registration.addInitParameter("cors.exposed.headers", exposedHeaders);
        }

        String preflightMaxAge = corsFilter.getPreflightMaxAge();
        if (!StringUtils.isEmpty(preflightMaxAge)) {
            // Passed on as a raw string; nothing here checks that it is a number.
            registration.addInitParameter("cors.preflight.maxage", preflightMaxAge);
        }

        registration.setName("MelneTixCORSFilter");
        String urlPatterns = corsFilter.getUrlPatterns();
        // Empty entries are dropped, so an empty setting falls back to /*.
        String[] urlPatternList = StringUtils.tokenizeToStringArray(urlPatterns, ",");
        if (urlPatternList.length == 0) {
            registration.addUrlPatterns("/*");
        } else {
            registration.addUrlPatterns(urlPatternList);
        }
        // A low order value places this filter early in the chain relative to registrations with
        // higher values.
        registration.setOrder(1);
        return registration;

    }

}
