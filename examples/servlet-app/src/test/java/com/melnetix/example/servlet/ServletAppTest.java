/*
 * Smoke tests that the example app runs on the MelneTix server in servlet and reactive mode, that
 * connector settings and the base directory reach the running server, and that language and
 * country set the JVM default locale. Each test starts a fresh context and inspects the live
 * objects through Apps.
 */
package com.melnetix.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatExceptionOfType;

import com.melnetix.connector.AbstractProtocol;
import com.melnetix.container.connector.Connector;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixReactiveWebServerFactory;
import com.melnetix.springboot.web.embedded.melnetix.MelneTixWebServer;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

class ServletAppTest {

    @Test
    void servesHelloOnMelneTix() throws Exception {
        try (ConfigurableApplicationContext context = Apps.start()) {
            assertThat(Apps.get(context, "/hello?name=melnetix").body()).isEqualTo("hello melnetix");
            assertThat(((WebServerApplicationContext) context).getWebServer()).isInstanceOf(MelneTixWebServer.class);
            // The engine name begins with MelneTix, and loading the named startup class must fail,
            // so that class is not on the class path.
            assertThat(Apps.melneTix(context).getEngine().getName()).startsWith("MelneTix");
            assertThatExceptionOfType(ClassNotFoundException.class)
                    .isThrownBy(() -> Class.forName("org.apache.catalina.startup.Tomcat"));
        }
    }

    @Test
    void connectorSettingsReachTheConnectorAndThreadsStayUnlicensed(@TempDir Path basedir) throws Exception {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.max-threads=50",
                "--server.melnetix.min-spare-threads=2", "--server.melnetix.accept-count=7",
                "--server.melnetix.connection-timeout=3s", "--server.melnetix.max-connections=33",
                "--server.melnetix.uri-encoding=ISO-8859-1", "--server.melnetix.basedir=" + basedir,
                "--server.melnetix.max-http-post-size=3MB", "--server.melnetix.max-queue-size=50")) {
            Connector connector = Apps.melneTix(context).getConnector();
            AbstractProtocol<?> protocol = (AbstractProtocol<?>) connector.getProtocolHandler();
            // The requested 50 threads read back as 5, the same value ServerSettingsTest gets for
            // 0.
            assertThat(protocol.getMaxThreads()).isEqualTo(5);
            assertThat(protocol.getMinSpareThreads()).isEqualTo(2);
            assertThat(protocol.getAcceptCount()).isEqualTo(7);
            // 3s becomes 3000 ms.
            assertThat(protocol.getConnectionTimeout()).isEqualTo(3000);
            assertThat(protocol.getMaxConnections()).isEqualTo(33);
            assertThat(connector.getURIEncoding()).isEqualTo("ISO-8859-1");
            // 3MB becomes 3 times 1024 times 1024, that is 3145728 bytes.
            assertThat(connector.getMaxPostSize()).isEqualTo(3 * 1024 * 1024);
            assertThat(protocol.getMaxQueueSize()).isEqualTo(50);
            // The basedir setting becomes the server's base directory.
            assertThat(new File(Apps.melneTix(context).getServer().getCatalinaBase().getPath()))
                    .isEqualTo(basedir.toFile());
        }
    }

    @Test
    void reactiveApplicationServesHelloOnMelneTix() throws Exception {
        // In reactive mode the reactive factory is used, and server.melnetix settings such as
        // max-connections still apply.
        try (ConfigurableApplicationContext context = Apps.start("--spring.main.web-application-type=reactive",
                "--server.melnetix.max-connections=33")) {
            assertThat(context.getBean(MelneTixReactiveWebServerFactory.class)).isNotNull();
            assertThat(Apps.get(context, "/hello?name=flux").body()).isEqualTo("hello flux");
            assertThat(((AbstractProtocol<?>) Apps.melneTix(context).getConnector().getProtocolHandler())
                    .getMaxConnections()).isEqualTo(33);
        }
    }

    @Test
    void languageAndCountrySetTheDefaultLocale() {
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.language=fr",
                "--server.melnetix.country=CA")) {
            // fr with CA gives Locale.CANADA_FRENCH.
            assertThat(Locale.getDefault()).isEqualTo(Locale.CANADA_FRENCH);
        }
        try (ConfigurableApplicationContext context = Apps.start("--server.melnetix.language=de")) {
            // A language alone gives a locale with no country.
            assertThat(Locale.getDefault()).isEqualTo(Locale.GERMAN);
        }
        try (ConfigurableApplicationContext context = Apps.start()) {
            // The default locale is JVM-wide, so this block shows that a start without these
            // settings puts it back to US instead of keeping German from the block before.
            assertThat(Locale.getDefault()).isEqualTo(Locale.US);
        }
    }

}
