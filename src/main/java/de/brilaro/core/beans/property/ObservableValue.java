package de.brilaro.core.beans.property;

/**
 * A named value that tells listeners when it is assigned.
 */
public interface ObservableValue<T> {

	T getValue();

	String getName();

	void addListener(AssignedListener<T> listener);

	void removeListener(AssignedListener<T> listener);
}
