package de.brilaro.core.beans.property;

/**
 * A change of an extended property.
 */
public class ChangeEvent<T, E> {

	private final PropertyExtended<T, E> mObservable;

	public ChangeEvent(PropertyExtended<T, E> observable) {
		mObservable = observable;
	}

	public ObservableValue<T> getObservable() {
		return mObservable;
	}
}
