package com.ibm.jtc.orb.map;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Factories of the maps that hold a cache's entries.
 */
public abstract class MapFactories {

    /** Maps whose keys are weakly held. */
    public static final MapFactories WEAK = new MapFactories() {
        public Map create() {
            return new WeakHashMap();
        }
    };

    public abstract Map create();
}
