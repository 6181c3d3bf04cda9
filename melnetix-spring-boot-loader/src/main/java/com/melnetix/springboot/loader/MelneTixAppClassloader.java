/*
 * Application class loader over the given URLs that runs the inherited init() after construction
 * and whose postLoadClass hook falls back to the parent loader.
 */
package com.melnetix.springboot.loader;

import java.net.URL;

public class MelneTixAppClassloader extends AbstractMelneTixClassLoader {
    public MelneTixAppClassloader(URL[] urls,ClassLoader parent){
        super(urls,parent);
        init();
    }

    @Override
    protected Class<?> postLoadClass(String name) {
        try {
            // A class the parent cannot find yields null instead of an exception.
            return getParent().loadClass(name);
        } catch (ClassNotFoundException e) {
        }
        return null;
    }
}
