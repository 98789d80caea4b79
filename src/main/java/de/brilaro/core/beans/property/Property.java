package de.brilaro.core.beans.property;

/**
 * An {@link ObservableValue} that can be set.
 */
public interface Property<T> extends ObservableValue<T> {

	/**
	 * How visible the new value is across threads is up to the implementation; ObjectProperty uses
	 * a volatile field.
	 */
	void setValue(T value);
}
