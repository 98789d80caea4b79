/*
 * A settable value; the volatile field makes each set visible to later reads on any thread.
 */
package de.brilaro.core.beans.property;

/**
 * A property holding an object.
 */
public class ObjectProperty<T> implements Property<T> {

	private volatile T mValue;

	public ObjectProperty(T value) {
		mValue = value;
	}

	@Override
	public T getValue() {
		return mValue;
	}

	@Override
	public void setValue(T value) {
		mValue = value;
	}
}
