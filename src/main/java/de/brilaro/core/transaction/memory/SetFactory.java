package de.brilaro.core.transaction.memory;

import java.util.Set;

/**
 * The transactional map wrapper will internally create HashSets for performance reasons.
 * For the future, please provide a factory.
 */
public interface SetFactory {
    /**
     * New set will be created by the transactional map wrapper.
     * @return can be HashSet or something else.
     */
    public Set createSet();

    /**
     * If the underlying (outside) HashMap is disposed, maybe stuff must be freed, i.E. for optimizing?
     * @param dispose the wrapped set, treated as its the last reference.
     */
    public void disposeSet(Set dispose);
}
