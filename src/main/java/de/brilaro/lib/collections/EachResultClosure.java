/*
 * Declares a per-element callback that returns a result of type Res.
 */
package de.brilaro.lib.collections;

public interface EachResultClosure<E, Res> {

    public Res onEach(E e);
}
