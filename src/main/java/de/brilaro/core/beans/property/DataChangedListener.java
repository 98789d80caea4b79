package de.brilaro.core.beans.property;

/**
 * Called when the data inside the property's value changed.
 */
public interface DataChangedListener<T> {

	void dataChangedListener(ObservableValue<? extends T> observable);
}
