/*
 * Auto-configures the embedded server customizers for any kind of web application and binds
 * ServerProperties for them. The nested configuration applies only when ServletContainer and
 * UpgradeProtocol are on the classpath. While it builds the main customizer, it sets the JVM
 * default locale from the melnetix language and country settings. It adds a virtual-thread
 * executor customizer when virtual threading is active.
 */
package com.melnetix.springboot.autoconfigure.web.embedded;

import com.melnetix.connector.UpgradeProtocol;
import com.melnetix.container.startup.ServletContainer;
import com.melnetix.springboot.autoconfigure.web.ServerProperties;

import java.util.Locale;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnThreading;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.thread.Threading;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(ServerProperties.class)
public class MelneTixEmbeddedWebServerFactoryCustomizerAutoConfiguration {

    @Configuration
    @ConditionalOnClass({ServletContainer.class, UpgradeProtocol.class})
    public static class MelneTixWebServerFactoryCustomizerConfiguration {

        // Locale.setDefault changes the default for the whole JVM, and it does so when this bean
        // is created, before the returned customizer ever runs.
        @Bean
        public MelneTixWebServerFactoryCustomizer melneTixWebServerFactoryCustomizer(Environment environment,
                                                                                   ServerProperties serverProperties) {

            // 添加本地化支持，在容器启动时处理
            String language = serverProperties.getMelnetix().getLanguage();
            String country = serverProperties.getMelnetix().getCountry();
            // An empty or null language falls back to Locale.US, and the country setting is then
            // ignored.
            if (StringUtils.isEmpty(language)) {
                Locale.setDefault(Locale.US);
            } else {
                Locale.setDefault(new Locale(language, country));
            }

            return new MelneTixWebServerFactoryCustomizer(environment, serverProperties);
        }

        // Registered only when Spring Boot reports virtual threads as enabled, so other setups
        // never get this customizer.
        @Bean
        @ConditionalOnClass(Threading.class)
        @ConditionalOnThreading(Threading.VIRTUAL)
        MelneTixVirtualThreadsWebServerFactoryCustomizer melneTixVirtualThreadsProtocolHandlerCustomizer() {
            return new MelneTixVirtualThreadsWebServerFactoryCustomizer();
        }

    }

}
