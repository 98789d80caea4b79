package de.brilaro.core.collections;

/**
 * Implements a closure for iteration without state change (like strategy but with anonymous inner classes).
 * 
 * 
 * @param <E>
 */
public interface EachClosure<E>
{
   /**
    * Called once per element; the return value is ignored.
    */
   public void onEach(E element);
}
