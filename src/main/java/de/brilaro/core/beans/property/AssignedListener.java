package de.brilaro.core.beans.property;

/**
 * Called each time a value is assigned to the property, also if it equals the old one.
 */
public interface AssignedListener<T> {

	void assigned(ObservableValue<? extends T> observable, T oldValue, T newValue);
}
