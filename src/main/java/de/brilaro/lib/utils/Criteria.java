/*
 * Predicate interface; applies tells whether one element matches, as used by
 * Collections.findElement.
 */
package de.brilaro.lib.utils;

public interface Criteria<T> {

	boolean applies(T element);

}
