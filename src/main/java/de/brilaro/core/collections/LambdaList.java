package de.brilaro.core.collections;

/**
 * A LambdaList has methods to perform operations over the list without the need of explicitly loop over all elements.
 * 
 * 
 */
public interface LambdaList<E> extends CloseableList<E>
{
   
   /**
    * Apply to all elements
    * 
    * @param each - The closure to apply to all elements
    */
   public void each(EachClosure<E> each);
   
   
   /**
    * Returns the first occured element for which the find method returns true.
    * 
    * @param find - The closure to find the element
    * @return the first occured element found
    */
   public E find(EachResultClosure<E, Boolean> find);
   
   
   /**
    * Collects all elements for which the closure returns true.
    * 
    * @param collect - The closure to find and collect all elements
    * @return a LambdaList with all elements found
    */
   public LambdaList<E> collect(EachResultClosure<E, Boolean> collect);
   
   
   /**
    * Removes all elements for which the closure returns true.
    * 
    * @return the number of elements removed
    */
   public int remove(EachResultClosure<E, Boolean> filter);
   
}
