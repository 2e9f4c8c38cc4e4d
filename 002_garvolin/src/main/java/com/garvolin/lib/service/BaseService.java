/*
 * Lazily finds the process-wide BaseServiceProvider once and caches it; get() is synchronized, so
 * concurrent first calls share a single instance. The first provider registered with ServiceLoader
 * is used, and DefaultBaseServiceProvider is the fallback when none is registered.
 */
package com.garvolin.lib.service;

import java.util.Iterator;
import java.util.ServiceLoader;

public class BaseService {
    private static BaseServiceProvider sPlaformProvider = null;

    public static synchronized BaseServiceProvider get() 
    {
        if(sPlaformProvider == null)
        {
            sPlaformProvider = internalFind();
        }
        return sPlaformProvider;
    }

    private static BaseServiceProvider internalFind()
    {
        ServiceLoader<BaseServiceProvider> loader = ServiceLoader.load(BaseServiceProvider.class);
        
        BaseServiceProvider curProvider = null;
        Iterator<BaseServiceProvider> iterator = loader.iterator();
        if(iterator.hasNext())
        {
            curProvider = iterator.next();
        }
        if(curProvider == null)
        {
            curProvider = new DefaultBaseServiceProvider();
        }
        return curProvider;
    }
}
