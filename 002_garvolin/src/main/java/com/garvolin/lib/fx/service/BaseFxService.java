/*
 * Supplies the one provider that the JavaFX code shares. get() looks one up through ServiceLoader
 * on first use, falls back to DefaultBaseFxServiceProvider, and then returns that same instance.
 * Loading the class also registers its locale bundle.
 */
package com.garvolin.lib.fx.service;

import com.garvolin.lib.locale.Bundle;

import java.util.Iterator;
import java.util.ServiceLoader;

public class BaseFxService {
    static {
        Bundle.addBundle("com.garvolin.lib.fx.locale.locale");
    }

    private static BaseFxServiceProvider sPlaformProvider;

    /**
     * Synchronized so that concurrent first calls run the lookup once and all get the same
     * provider.
     */
    public synchronized static BaseFxServiceProvider get() {
        if (sPlaformProvider == null) {
            sPlaformProvider = internalFind();
        }
        return sPlaformProvider;
    }

    private static BaseFxServiceProvider internalFind() {
        ServiceLoader<BaseFxServiceProvider> loader = ServiceLoader.load(BaseFxServiceProvider.class);
        Iterator<BaseFxServiceProvider> iterator = loader.iterator();
        BaseFxServiceProvider result = null;
        // Only the first registered implementation is used; any others are ignored.
        if (iterator.hasNext()) {
            result = iterator.next();
        }
        if (result == null) {
            result = new DefaultBaseFxServiceProvider();
        }
        return result;
    }
}
