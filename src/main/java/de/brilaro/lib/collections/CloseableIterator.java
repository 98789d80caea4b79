/*
 * Declares an iterator that also reports a length and can be closed.
 */
package de.brilaro.lib.collections;

public interface CloseableIterator<E> {

    public int getLength();

    public boolean hasNext();

    public E next();

    public void close();

}
