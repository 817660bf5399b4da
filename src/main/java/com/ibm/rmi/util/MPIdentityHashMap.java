package com.ibm.rmi.util;

import java.util.IdentityHashMap;

/**
 * A map keyed by object identity, split into a number of tables so that threads working on
 * different keys do not wait for each other. getLockObject gives the lock that guards a key;
 * callers hold it to make several calls on one key atomic.
 */
public class MPIdentityHashMap {

    private final IdentityHashMap[] tables;

    public MPIdentityHashMap(int concurrency) {
        tables = new IdentityHashMap[Math.max(1, concurrency)];
        for (int i = 0; i < tables.length; i++)
            tables[i] = new IdentityHashMap();
    }

    private IdentityHashMap tableFor(Object key) {
        return tables[(System.identityHashCode(key) & 0x7fffffff) % tables.length];
    }

    public Object getLockObject(Object key) {
        return tableFor(key);
    }

    public Object get(Object key) {
        IdentityHashMap table = tableFor(key);
        synchronized (table) {
            return table.get(key);
        }
    }

    public Object put(Object key, Object value) {
        IdentityHashMap table = tableFor(key);
        synchronized (table) {
            return table.put(key, value);
        }
    }

    public Object remove(Object key) {
        IdentityHashMap table = tableFor(key);
        synchronized (table) {
            return table.remove(key);
        }
    }

    public boolean containsKey(Object key) {
        IdentityHashMap table = tableFor(key);
        synchronized (table) {
            return table.containsKey(key);
        }
    }
}
