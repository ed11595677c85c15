package com.lanraria.fenbevio.client;

import java.util.HashMap;

/**
 * Holds at most one context object per Class key, locking on the map itself for every call.
 * TryAddContext keeps the first value stored for a key and returns false on a duplicate.
 * RemoveContext returns true only when a non-null value was removed.
 */
public class ClientConnectionContext implements IClientConnectionContext {

    private HashMap<Class,Object> mk_Context = new HashMap<>();

    public boolean RemoveContext(Class type)
    {
        synchronized (mk_Context)
        {
            if (mk_Context.remove(type) != null)
            {
                return true;
            }

            return false;
        }

    }

    public boolean TryAddContext(Class type, Object value)
    {
        synchronized(mk_Context) {
            if (mk_Context.containsKey(type)) return false;

            mk_Context.put(type, value);

            return true;
        }
    }

    public Object TryGetContext(Class type)
    {
        synchronized(mk_Context) {
            return mk_Context.get(type);
        }
    }

}
