package de.brilaro.core.transaction.memory;

import java.util.Map;

/**
 * The transactional map wrapper will internally create HashMaps for performance reasons.
 * For the future, please provide a factory.
 */
public interface MapFactory {
    /**
     * New map will be created by the transactional map wrapper.
     * @return can be HashMap or something else.
     */
    public Map createMap();

    /**
     * If the underlying (outside) HashMap is disposed, maybe stuff must be freed, i.E. for optimizing?
     * @param dispose the wrapped map, treated as its the last reference.
     */
    public void disposeMap(Map dispose);
}
