package de.brilaro.core.collections;

import java.util.List;

/**
 * May be a list which needs to be closed after use/iteration.
 * 
 * 
 */
public interface CloseableList<E> extends List<E>
{
   /**
    * Releases whatever backs the list; further access afterwards depends on the implementation.
    */
   void close();
}
