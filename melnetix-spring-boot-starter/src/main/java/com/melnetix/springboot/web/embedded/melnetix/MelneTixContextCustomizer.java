package com.melnetix.springboot.web.embedded.melnetix;

import com.melnetix.container.boot.TomcatContextCustomizer;

/**
 * Callback interface that can be used to customize a MelneTix {@code Context}.
 */
@FunctionalInterface
public interface MelneTixContextCustomizer extends TomcatContextCustomizer {

}
