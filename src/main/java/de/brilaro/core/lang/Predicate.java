package de.brilaro.core.lang;

/**
 * Decides whether a value is accepted.
 */
public interface Predicate<T> {

	/**
	 * True accepts t; no checked exceptions can be thrown.
	 */
	boolean apply(T t);
}
