package com.ibm.jtc.orb.map;

/**
 * A cache of values by key. <code>get</code> returns the cached value, or, while there is none,
 * a {@link FutureEntry} through which the caller computes and stores it.
 */
public interface Cache {

    Object get(Object key);

    /**
     * The place of a value not yet computed. Callers synchronize on the entry.
     */
    interface FutureEntry {
        /** The value, or null while none has been set. */
        Object get();

        /** Sets the value and returns it. */
        Object get(Object value);
    }
}
