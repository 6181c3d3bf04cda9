package com.melnetix.springboot.web.embedded.melnetix;

import com.melnetix.container.boot.TomcatConnectorCustomizer;

/**
 * Callback interface that can be used to customize a MelneTix {@code Connector}.
 */
@FunctionalInterface
public interface MelneTixConnectorCustomizer extends TomcatConnectorCustomizer {

}
