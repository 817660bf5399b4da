package com.ibm.jtc.orb.map;

import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * Factories of caches.
 */
public abstract class CacheFactories {

    /**
     * Caches that hand out a {@link Cache.FutureEntry} per key and keep the computed values
     * softly referenced, so that the garbage collector may drop them.
     */
    public static final CacheFactories SOFT_FUTURE = new CacheFactories() {
        public Cache create(MapFactories maps) {
            final Map map = maps.create();
            return new Cache() {
                public Object get(Object key) {
                    synchronized (map) {
                        SoftFutureEntry e = (SoftFutureEntry) map.get(key);
                        if (e == null) {
                            e = new SoftFutureEntry();
                            map.put(key, e);
                        }
                        Object value = e.get();
                        return value == null ? e : value;
                    }
                }
            };
        }
    };

    public abstract Cache create(MapFactories maps);

    private static final class SoftFutureEntry implements Cache.FutureEntry {
        private SoftReference ref;

        public synchronized Object get() {
            return ref == null ? null : ref.get();
        }

        public synchronized Object get(Object value) {
            ref = new SoftReference(value);
            return value;
        }
    }
}
