package de.brilaro.core.transaction.memory;

import java.util.HashMap;
import java.util.Map;

/**
 * Default factory, which creates HashMaps for the TransactionalMapWrapper.
 */
public class HashMapFactory implements MapFactory {
    /**
     * Creates the new HashMap.
     * @return the new HashMap
     */
    @Override
    public Map createMap() {
        // A fresh map on every call, with no shared state between wrappers.
        return new HashMap();
    }

    /**
     * Does nothing for HashMaps.
     * @param dispose
     */
    @Override
    public void disposeMap(Map dispose) {

    }
}
