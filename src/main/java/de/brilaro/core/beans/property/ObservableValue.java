package de.brilaro.core.beans.property;

/**
 * A value that can be read.
 */
public interface ObservableValue<T> {

	/**
	 * No listeners can be registered here despite the name; readers call getValue again.
	 */
	T getValue();
}
