/*
 * Stops the MelneTix audit log when the application context closes, but only if auditing is
 * enabled. It pairs with the listener that starts the log after the web server is initialized.
 */
package com.melnetix.container.audit;

import com.melnetix.springboot.autoconfigure.web.twreactive.MelneTixProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "server.melnetix.audit-log",name = "enable",havingValue = "true",matchIfMissing = true)
public class WebServerStopLifecycleAuditLog implements ApplicationListener<ContextClosedEvent>, Ordered {
    private static final Logger log = Logger.getLogger(WebServerStopLifecycleAuditLog.class.toString());

    private final MelneTixProperties melneTixProperties;
    public WebServerStopLifecycleAuditLog(MelneTixProperties melneTixProperties){
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, "MelneTix WebServerStopLifecycleAuditLog init");
        }
        this.melneTixProperties = melneTixProperties;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent contextClosedEvent) {
        // Uses the same enable flag as the start listener, so stop is only attempted when a start
        // would also have been attempted.
        if (melneTixProperties.getMelnetix().getAuditLog().getEnable()) {
            melneTixProperties.getMelnetix().getAuditLog().stop();
        }
    }

    @Override
    public int getOrder() {
        // Uses the same order value as the start listener, keeping the two at the same precedence
        // among their own event's listeners.
        return Ordered.HIGHEST_PRECEDENCE + 500;
    }
}
