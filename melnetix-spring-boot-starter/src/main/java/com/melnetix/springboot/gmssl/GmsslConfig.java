/*
 * Switches the MelneTix servlet connector to a configured SSL implementation when the class
 * com.melnetix.gmssl.adaptor.GMJSSEImplementation is on the classpath. A factory customizer bean
 * registers a connector customizer. For an Http11NioProtocol handler, that customizer enables SSL
 * and sets the implementation name from server.ssl.implementation-name. It then points every
 * certificate of the default SSL host config at the keystore from server.ssl.key-store.
 */
package com.melnetix.springboot.gmssl;

import com.melnetix.connector.ProtocolHandler;
import com.melnetix.connector.http11.Http11NioProtocol;
import com.melnetix.container.connector.Connector;
import com.melnetix.springboot.autoconfigure.web.ServerProperties;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixConnectorCustomizer;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixServletWebServerFactory;
import com.melnetix.web.util.net.SSLHostConfig;
import com.melnetix.web.util.net.SSLHostConfigCertificate;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @className: GmsslConfig
 */
@Configuration
@ConditionalOnClass(name = "com.melnetix.gmssl.adaptor.GMJSSEImplementation")
public class GmsslConfig {

    @Autowired
    private ServerProperties serverProperties;

    /**
     * The placeholder has no default, so startup fails when this property is missing.
     */
    @Value("${server.ssl.implementation-name}")
    private String implementationName;

    @Value("${server.ssl.key-store}")
    private String certificateKeystoreFile;

    @Bean
    public WebServerFactoryCustomizer<MelneTixServletWebServerFactory> webServerFactoryCustomizer() {

        WebServerFactoryCustomizer<MelneTixServletWebServerFactory> webServerFactoryCustomizer =
                new WebServerFactoryCustomizer<MelneTixServletWebServerFactory>() {
                    @Override
                    public void customize(MelneTixServletWebServerFactory factory) {
                        serverProperties.getSsl();

                        // The connector customizer runs when the factory sets up a connector,
                        // reading the two injected values at that time.
                        factory.addConnectorCustomizers(new MelneTixConnectorCustomizer() {
                            @Override
                            public void customize(Connector connector) {
                                // 设置加密协议
                                ProtocolHandler protocolHandler = connector.getProtocolHandler();
                                // SSL is switched on only for the NIO HTTP/1.1 handler, yet the
                                // keystore step below runs for every connector.
                                if (protocolHandler instanceof Http11NioProtocol) {
                                    Http11NioProtocol protocol = (Http11NioProtocol) protocolHandler;
                                    protocol.setSSLEnabled(true);
                                    protocol.setSslImplementationName(implementationName);
                                }
                                setCertificateKeystoreFile(connector);
                            }
                        });
                    }
                };

        return webServerFactoryCustomizer;
    }

    private void setCertificateKeystoreFile(Connector connector) {
        SSLHostConfig[] sslHostConfigs = connector.findSslHostConfigs();
        // A connector with no SSL host configs leaves the loop without changes.
        for (SSLHostConfig sslHostConfig : sslHostConfigs) {
            Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
            // Only the host config whose name equals the protocol's default SSL host name is
            // changed; other host configs keep their certificates as they are.
            if (protocol.getDefaultSSLHostConfigName().equals(sslHostConfig.getHostName())) {
                Set<SSLHostConfigCertificate> certificates = sslHostConfig.getCertificates();
                for (SSLHostConfigCertificate certificate : certificates) {
                    // Every certificate of that host gets the same keystore file, the value of
                    // server.ssl.key-store.
                    certificate.setCertificateKeystoreFile(this.certificateKeystoreFile);
                }
            }
        }
    }
}
