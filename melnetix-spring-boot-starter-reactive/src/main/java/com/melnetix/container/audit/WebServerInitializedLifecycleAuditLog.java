/*
 * Points the audit log at its output directory and starts it once the web server has been
 * initialized. All audit settings and the log object come from the shared MelneTixProperties.
 */
package com.melnetix.container.audit;

import com.melnetix.springboot.autoconfigure.web.twreactive.MelneTixProperties;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

/**
 * Starts the audit log once the web server is initialized. It is registered unless
 * server.melnetix.audit-log.enable is set to a value other than true.
 */
@Component
@ConditionalOnProperty(prefix = "server.melnetix.audit-log",name = "enable",havingValue = "true",matchIfMissing = true)
public class WebServerInitializedLifecycleAuditLog implements ApplicationListener<WebServerInitializedEvent>, Ordered {
    /**
     * Class.toString() adds a "class " prefix, so the logger name is "class " followed by the
     * fully qualified class name.
     */
    private static final Logger log = Logger.getLogger(WebServerInitializedLifecycleAuditLog.class.toString());

    private final MelneTixProperties melneTixProperties;
    public WebServerInitializedLifecycleAuditLog(MelneTixProperties melneTixProperties){
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, "MelneTix WebServerLifecycleAuditLog init");
        }
        this.melneTixProperties = melneTixProperties;
    }

    @Override
    public void onApplicationEvent(WebServerInitializedEvent webServerInitializedEvent) {
        // The property is read again at event time because the bean condition also matches when
        // the property is missing.
        if (melneTixProperties.getMelnetix().getAuditLog().getEnable()) {

            // The path is used only when it is non-null and non-empty. For example, a path of ""
            // falls through and the directory becomes the JVM's user.dir.
            if (melneTixProperties.getMelnetix().getAuditLog().getPath() != null
                    && !melneTixProperties.getMelnetix().getAuditLog().getPath().isEmpty()) {
                melneTixProperties.getMelnetix().getAuditLog().setTargetDir(new File(melneTixProperties.getMelnetix().getAuditLog().getPath()));
            } else {
                String deployPath = System.getProperty("user.dir");
                melneTixProperties.getMelnetix().getAuditLog().setTargetDir(new File(deployPath));
            }

            // Called last, so the target directory is always set before the log starts.
            melneTixProperties.getMelnetix().getAuditLog().start();
        }
    }

    @Override
    public int getOrder() {
        // Sits 500 steps after the highest precedence, so it runs ahead of listeners with lower
        // precedence.
        return Ordered.HIGHEST_PRECEDENCE + 500;
    }
}
