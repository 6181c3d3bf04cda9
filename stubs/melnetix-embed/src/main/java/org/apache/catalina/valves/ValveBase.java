/*
 * Stand-in: the MelneTix server's ValveBase, compiled here under Tomcat's name and relocated with the
 * rest of the server to com.melnetix.container.valves.ValveBase. It takes the place of Tomcat's own
 * class so that it can carry the MelneTix member setAsciiToNative(boolean), which the access log
 * settings call; the stand-in records that flag.
 */
package org.apache.catalina.valves;

import org.apache.catalina.Contained;
import org.apache.catalina.Container;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Pipeline;
import org.apache.catalina.Valve;
import org.apache.catalina.util.LifecycleMBeanBase;
import org.apache.juli.logging.Log;
import org.apache.tomcat.util.res.StringManager;

/**
 * Base for valves in a container pipeline: it keeps the container, the next valve and the async
 * flag, and adds a class-wide asciiToNative flag that the static setter records and the getter
 * returns.
 */
public abstract class ValveBase extends LifecycleMBeanBase implements Contained, Valve {

    protected static final StringManager sm = StringManager.getManager(ValveBase.class);

    /**
     * A single flag shared by every valve. It is written and read only through the two static
     * methods below, and setting it on one valve changes it for all.
     */
    private static volatile boolean asciiToNative;

    protected boolean asyncSupported;

    protected Container container;

    protected Log containerLog;

    protected Valve next;

    public ValveBase() {
        this(false);
    }

    public ValveBase(boolean asyncSupported) {
        this.asyncSupported = asyncSupported;
    }

    public static void setAsciiToNative(boolean asciiToNative) {
        ValveBase.asciiToNative = asciiToNative;
    }

    public static boolean isAsciiToNative() {
        return asciiToNative;
    }

    @Override
    public Container getContainer() {
        return container;
    }

    @Override
    public void setContainer(Container container) {
        this.container = container;
    }

    @Override
    public boolean isAsyncSupported() {
        return asyncSupported;
    }

    public void setAsyncSupported(boolean asyncSupported) {
        this.asyncSupported = asyncSupported;
    }

    @Override
    public Valve getNext() {
        return next;
    }

    @Override
    public void setNext(Valve valve) {
        this.next = valve;
    }

    @Override
    public void backgroundProcess() {
    }

    @Override
    protected void initInternal() throws LifecycleException {
        super.initInternal();
        containerLog = getContainer().getLogger();
    }

    @Override
    protected void startInternal() throws LifecycleException {
        setState(LifecycleState.STARTING);
    }

    @Override
    protected void stopInternal() throws LifecycleException {
        setState(LifecycleState.STOPPING);
    }

    @Override
    public String toString() {
        return getClass().getName() + '[' + (container == null ? "Container is null" : container.getName()) + ']';
    }

    @Override
    public String getObjectNameKeyProperties() {
        StringBuilder name = new StringBuilder("type=Valve");
        name.append(getContainer().getMBeanKeyProperties());
        int seq = 0;
        Pipeline pipeline = getContainer().getPipeline();
        if (pipeline != null) {
            for (Valve valve : pipeline.getValves()) {
                if (valve == this) {
                    break;
                }
                if (valve != null && valve.getClass() == getClass()) {
                    seq++;
                }
            }
        }
        if (seq > 0) {
            name.append(",seq=").append(seq);
        }
        name.append(",name=").append(getClass().getSimpleName());
        return name.toString();
    }

    @Override
    public String getDomainInternal() {
        Container c = getContainer();
        return c == null ? null : c.getDomain();
    }
}
