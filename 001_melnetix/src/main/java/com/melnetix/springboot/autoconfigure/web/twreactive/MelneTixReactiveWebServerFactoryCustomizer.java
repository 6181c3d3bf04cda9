package com.melnetix.springboot.autoconfigure.web.twreactive;

import com.melnetix.springboot.web.embedded.twreactive.MelneTixReactiveWebServerFactory;

import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.boot.web.server.AbstractConfigurableWebServerFactory;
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

	/**
	 * Order 0. Customizers with a higher order run later and can overwrite the values set here.
	 */
	@Override
	public int getOrder() {
		return 0;
	}

	@Override
	public void customize(MelneTixReactiveWebServerFactory factory) {
		// Null property values are skipped, so the factory keeps its own defaults for anything
		// left unset.
		PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
		// The receiver is cast through Object, and the cast runs when the method reference is
		// built, before the null check. A factory that is not an
		// AbstractConfigurableWebServerFactory therefore throws ClassCastException even if the
		// property is null.
		map.from(this.serverProperties::getPort).to(((AbstractConfigurableWebServerFactory) (Object) factory)::setPort);
		map.from(this.serverProperties::getAddress).to(((AbstractConfigurableWebServerFactory) (Object) factory)::setAddress);
		map.from(this.serverProperties::getSsl).to(((AbstractConfigurableWebServerFactory) (Object) factory)::setSsl);

		map.from(this.serverProperties::getCompression).to(((AbstractConfigurableWebServerFactory) (Object) factory)::setCompression);
		map.from(this.serverProperties::getHttp2).to(((AbstractConfigurableWebServerFactory) (Object) factory)::setHttp2);
		// Shutdown goes through the factory's own setShutdownType rather than the base class
		// setter.
		map.from(()-> this.serverProperties.getShutdown()).to(factory::setShutdownType);
	}

}
