/*
 * Declares a standard List that can also be explicitly closed.
 */
package de.brilaro.lib.collections;

import java.util.List;

public interface CloseableList<E> extends List<E> {

    public void close();
}
