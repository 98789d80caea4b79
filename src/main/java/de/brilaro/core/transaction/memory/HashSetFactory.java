package de.brilaro.core.transaction.memory;

import java.util.HashSet;
import java.util.Set;

/**
 * Default factory, which creates HashSets for the TransactionalMapWrapper.
 */
public class HashSetFactory implements SetFactory {
    /**
     * Creates the new HashSet
     * @return the new HashSet
     */
    @Override
    public Set createSet() {
        // A fresh set on every call, with no shared state between wrappers.
        return new HashSet();
    }

    /**
     * Does nothing for HashSets.
     * @param dispose
     */
    @Override
    public void disposeSet(Set dispose) {

    }
}
