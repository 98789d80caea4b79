package de.brilaro.lib.collections;

/**
 * List with closure-based bulk operations that can also be closed.
 */
public interface LambdaList<E> extends CloseableList<E> {

    public void each(EachClosure<E> eachClosure);

    /**
     * removes element from the list that a true results for the given
     * predicate. The closures return value means: should be removed from list
     * if closure returns true. The returned value is the number of remove
     * elements.
     */
    public int remove(EachResultClosure<E, Boolean> eachClosure);

    /**
     * scans the list for an element matching the closure (true value) and
     * return the element or null id not found
     */
    public E find(EachResultClosure<E, Boolean> eachClosure);

    /**
     * Returns a new list with the elements for which the closure returns true, in list order. The
     * receiver is left unchanged.
     */
    public LambdaList<E> collect(EachResultClosure<E, Boolean> eachClosure);
}
