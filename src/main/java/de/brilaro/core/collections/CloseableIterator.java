package de.brilaro.core.collections;

/**
 * Iterator which may be backed by an heavyweight state which needs to be cleaned.
 * 
 *
 * @param <T>
 */
public interface CloseableIterator<T>
{
   boolean hasNext();
   T next();
   /** when returning >= 0 then iterated exactly this length, otherwise negative if unknown */
   int getLength();
   void close();
}
