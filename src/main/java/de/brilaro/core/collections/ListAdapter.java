package de.brilaro.core.collections;

/**
 * Provides an interface to behave like own lists. Useful when accessing lists which are based on a functionality with
 * cursor-like characteristics (e.g. in the end, there is a database or jdbc cursor somewhere). You just need to
 * implement this interface when your List is not allowed to be an ArrayList by default, but access lists not by
 * iterating the list, but you have random access.
 * 
 * @param <E>
 */
public interface ListAdapter<E>
{
   /**
    * Random access by index within 0 to getCount()-1.
    */
   E get(int index);
   
   int getCount();
   
   /**
    * Called at most once by LazyImmutableAdapterList.
    */
   void close();
}
