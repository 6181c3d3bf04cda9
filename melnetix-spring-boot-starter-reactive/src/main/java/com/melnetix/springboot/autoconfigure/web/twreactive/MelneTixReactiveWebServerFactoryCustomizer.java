/*
 * Copies the port, address, SSL, compression, HTTP/2 and shutdown settings from MelneTixProperties
 * onto MelneTixReactiveWebServerFactory before the server starts. Each setting is applied only
 * when it is non-null.
 */
package com.melnetix.springboot.autoconfigure.web.twreactive;

import com.melnetix.springboot.web.embedded.twreactive.MelneTixReactiveWebServerFactory;

import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;

/**
 * Applies {@link MelneTixProperties} to the MelneTix reactive web server factory.
 *
 */
public class MelneTixReactiveWebServerFactoryCustomizer
		implements WebServerFactoryCustomizer<MelneTixReactiveWebServerFactory>, Ordered {

	private final MelneTixProperties serverProperties;

	public MelneTixReactiveWebServerFactoryCustomizer(MelneTixProperties serverProperties) {
		this.serverProperties = serverProperties;
	}

	@Override
	public int getOrder() {
		// Customizers with a higher order run later, so they can overwrite the values set here.
		return 0;
	}

	@Override
	public void customize(MelneTixReactiveWebServerFactory factory) {
		// Null properties are skipped, so the factory keeps its own defaults for them; a port of
		// 8080 is copied, while an unset port leaves the factory's port untouched.
		PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
		map.from(this.serverProperties::getPort).to(factory::setPort);
		map.from(this.serverProperties::getAddress).to(factory::setAddress);
		map.from(this.serverProperties::getSsl).to(factory::setSsl);

		map.from(this.serverProperties::getCompression).to(factory::setCompression);
		map.from(this.serverProperties::getHttp2).to(factory::setHttp2);
		map.from(this.serverProperties::getShutdown).to(factory::setShutdownType);
	}

}
