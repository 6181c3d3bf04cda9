/*
 * Builds the reactive JWT decoder of a resource server when a key set URI is configured and the
 * application has no decoder bean of its own. The key set is fetched by a WebClient built on the
 * injected ClientHttpConnector. The accepted signature algorithms come from a helper that handles
 * both forms of the Spring Boot algorithm property. All token checks are gathered into one
 * delegating validator, which replaces the decoder's default one.
 */
package com.melnetix.springboot.autoconfigure.security.oauth2.resource.reactive;

import com.melnetix.util.CompatibleUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.oauth2.resource.OAuth2ResourceServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimNames;
import org.springframework.security.oauth2.jwt.JwtClaimValidator;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusReactiveJwtDecoder;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoder;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * JWT decoders for a reactive OAuth2 resource server, whose key set is fetched through the MelneTix
 * reactor client.
 */
public class MelneTixReactiveOAuth2ResourceServerJwkConfiguration {

    /**
     * Backing off on any existing ReactiveJwtDecoder means an application's decoder replaces both
     * this bean and the validators it sets up.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass({ NimbusReactiveJwtDecoder.class, ReactiveJwtDecoder.class })
    @ConditionalOnMissingBean(ReactiveJwtDecoder.class)
    @EnableConfigurationProperties(OAuth2ResourceServerProperties.class)
    public static class JwtConfiguration {

        /**
         * Decodes tokens signed by a key of the key set at
         * {@code spring.security.oauth2.resourceserver.jwt.jwk-set-uri}, checking the issuer and
         * audiences when they are set.
         */
        @Bean
        @ConditionalOnProperty(name = "spring.security.oauth2.resourceserver.jwt.jwk-set-uri")
        ReactiveJwtDecoder jwtDecoder(OAuth2ResourceServerProperties properties, ClientHttpConnector connector) {
            OAuth2ResourceServerProperties.Jwt jwt = properties.getJwt();
            // Each configured algorithm name is turned into a SignatureAlgorithm and added to the
            // set the decoder accepts. Building the WebClient on the given connector sends the key
            // set requests through that connector rather than a default one.
            NimbusReactiveJwtDecoder decoder = NimbusReactiveJwtDecoder.withJwkSetUri(jwt.getJwkSetUri())
                    .jwsAlgorithms((algorithms) -> jwsAlgorithms(jwt).forEach((name) -> algorithms.add(SignatureAlgorithm.from(name))))
                    .webClient(WebClient.builder().clientConnector(connector).build())
                    .build();
            List<OAuth2TokenValidator<Jwt>> validators = new ArrayList<>();
            // With an issuer URI, the default checks include an issuer match. Without one, only
            // the default checks, such as the expiry check, are used.
            validators.add(StringUtils.hasText(jwt.getIssuerUri()) ? JwtValidators.createDefaultWithIssuer(jwt.getIssuerUri())
                    : JwtValidators.createDefault());
            if (!jwt.getAudiences().isEmpty()) {
                // A token passes when its aud claim shares at least one value with the configured
                // list. For example, with audiences [api, web], a token for [web] passes and one
                // for [other] fails. A token with no aud claim reaches the predicate as null and
                // fails.
                validators.add(new JwtClaimValidator<List<String>>(JwtClaimNames.AUD,
                        (audiences) -> audiences != null && audiences.stream().anyMatch(jwt.getAudiences()::contains)));
            }
            // The delegating validator runs every check and rejects the token if any one fails.
            // Setting it replaces the decoder's own validator, so the default checks hold only
            // because they were added to the list above.
            decoder.setJwtValidator(new DelegatingOAuth2TokenValidator<>(validators));
            return decoder;
        }

        /**
         * Spring Boot versions that still have the single {@code getJwsAlgorithm()} give that one;
         * others give their list.
         */
        private static List<String> jwsAlgorithms(OAuth2ResourceServerProperties.Jwt jwt) {
            // When the single-value getter is found, it is called reflectively and its value
            // wrapped in a one-element list. When none is found, the list getter is used directly.
            Method single = CompatibleUtil.findGetJwsAlgorithm();
            return (single != null) ? List.of((String) ReflectionUtils.invokeMethod(single, jwt)) : jwt.getJwsAlgorithms();
        }

    }

}
