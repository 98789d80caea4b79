package de.brilaro.core.beans.property;

/**
 * Called on any change of an extended property: an assignment or a change of the data inside.
 */
public interface ChangedListener<T, E> {

	void changed(ChangeEvent<T, E> event);
}
