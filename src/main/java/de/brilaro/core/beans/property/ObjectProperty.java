package de.brilaro.core.beans.property;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A property holding an object; listeners are called on the assigning thread.
 */
public class ObjectProperty<T> implements Property<T> {

	private final String mName;
	private volatile T mValue;
	private final CopyOnWriteArrayList<AssignedListener<T>> mListeners = new CopyOnWriteArrayList<AssignedListener<T>>();

	/**
	 * @param bean
	 *            the object the property belongs to; not kept
	 */
	public ObjectProperty(Object bean, String name, T value) {
		mName = name;
		mValue = value;
	}

	public ObjectProperty(T value) {
		this(null, null, value);
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public T getValue() {
		return mValue;
	}

	@Override
	public void setValue(T value) {
		T old = mValue;
		mValue = value;
		for (AssignedListener<T> l : mListeners) {
			l.assigned(this, old, value);
		}
	}

	@Override
	public void addListener(AssignedListener<T> listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(AssignedListener<T> listener) {
		mListeners.remove(listener);
	}
}
