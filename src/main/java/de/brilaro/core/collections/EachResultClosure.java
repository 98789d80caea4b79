package de.brilaro.core.collections;

/**
 * Implements a closure for iteration with state change for each entry
 * 
 * 
 * @param <E>
 */
public interface EachResultClosure<E, Res>
{
   /**
    * The meaning of the result depends on the caller, for example match or no match.
    */
   public Res onEach(E entry);
}
