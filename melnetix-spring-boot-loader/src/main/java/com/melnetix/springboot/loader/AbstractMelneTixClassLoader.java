package com.melnetix.springboot.loader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader that looks in its own URLs first; a class they do not hold is left to
 * {@link #postLoadClass(String)}, and one that hook does not give either is not found.
 */
public abstract class AbstractMelneTixClassLoader extends URLClassLoader {

    protected AbstractMelneTixClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Called once by the subclass's constructor: makes this loader the context class loader of
     * the thread that creates it, so that code run on that thread finds classes through it.
     */
    protected void init() {
        Thread.currentThread().setContextClassLoader(this);
    }

    /**
     * Gives the class when this loader's own URLs do not hold it, or {@code null}.
     */
    protected abstract Class<?> postLoadClass(String name);

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException ex) {
                    loaded = postLoadClass(name);
                }
            }
            if (loaded == null) {
                throw new ClassNotFoundException(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

}
