/*
 * Declares a per-element callback that returns nothing.
 */
package de.brilaro.lib.collections;

public interface EachClosure<E> {

    public void onEach(E e);
}
