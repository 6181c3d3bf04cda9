/*
 * Copies ServerProperties onto the MelneTix servlet factory when Spring Boot customizes it. The
 * port and any extra TLD skip patterns are set on the factory directly. The two redirect settings
 * are wrapped as context customizers that run later against each created context. The
 * MBean-registry switch is negated into the factory's disable flag.
 */
package com.melnetix.springboot.autoconfigure.web.servlet;

import com.melnetix.springboot.autoconfigure.web.ServerProperties;
import com.melnetix.springboot.autoconfigure.web.MelneTixConfig;
import com.melnetix.springboot.web.embedded.melnetix.ConfigurableMelneTixWebServerFactory;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixServletWebServerFactory;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;
import org.springframework.util.ObjectUtils;

/**
 * 自定义TW.
 *
 */
public class MelneTixServletWebServerFactoryCustomizer
        implements WebServerFactoryCustomizer<MelneTixServletWebServerFactory>, Ordered {

    private final ServerProperties serverProperties;

    public MelneTixServletWebServerFactoryCustomizer(ServerProperties serverProperties) {
        this.serverProperties = serverProperties;
    }

    @Override
    public int getOrder() {
        // Customizers with a lower order run first, so one with a higher order can override these
        // values.
        return 1;
    }

    @Override
    public void customize(MelneTixServletWebServerFactory factory) {
        // 设置端口
        factory.setPort(this.serverProperties.getPort());

        MelneTixConfig melnetix = this.serverProperties.getMelnetix();
        // isEmpty is true for both null and an empty collection, so the extra patterns are
        // appended only when at least one is configured; patterns already on the factory stay.
        if (!ObjectUtils.isEmpty(melnetix.getAdditionalTldSkipPatterns())) {
            factory.getTldSkipPatterns().addAll(melnetix.getAdditionalTldSkipPatterns());
        }
        // 设置是否重定向到context根路径
        if (melnetix.getRedirectContextRoot() != null) {
            // Null means unset, which leaves the context's own default; only an explicit true or
            // false adds a customizer.
            customizeRedirectContextRoot(factory, melnetix.getRedirectContextRoot());
        }
        // 设置是否使用相对重定向
        customizeUseRelativeRedirects(factory, melnetix.isUseRelativeRedirects());
        // 设置是否开启TW的mbean功能
        factory.setDisableMBeanRegistry(!melnetix.getMbeanregistry().isEnabled());

    }

    private void customizeRedirectContextRoot(ConfigurableMelneTixWebServerFactory factory,
                                              boolean redirectContextRoot) {
        // The value is captured in a lambda and applied only when the factory runs its context
        // customizers, not at this point.
        factory.addContextCustomizers((context) -> context.setMapperContextRootRedirectEnabled(redirectContextRoot));
    }

    private void customizeUseRelativeRedirects(ConfigurableMelneTixWebServerFactory factory,
                                               boolean useRelativeRedirects) {
        factory.addContextCustomizers((context) -> context.setUseRelativeRedirects(useRelativeRedirects));
    }

}
