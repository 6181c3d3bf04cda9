package com.melnetix.springboot.web.embedded.melnetix;

import com.melnetix.connector.ProtocolHandler;
import com.melnetix.container.boot.TomcatProtocolHandlerCustomizer;

/**
 * Callback interface that can be used to customize the {@link ProtocolHandler} of a MelneTix
 * connector.
 *
 * @param <T> specified type for customization based on {@link ProtocolHandler}
 */
@FunctionalInterface
public interface MelneTixProtocolHandlerCustomizer<T extends ProtocolHandler> extends TomcatProtocolHandlerCustomizer<T> {

}
