package de.brilaro.core.lang;

/**
 * A strong, settable reference, e.g. to hand a value out of an anonymous class.
 */
public class HardReference<T> {

	/**
	 * Volatile, so a value set on one thread is seen by later gets on others.
	 */
	private volatile T mValue;

	public HardReference() {
	}

	public HardReference(T value) {
		mValue = value;
	}

	public T get() {
		return mValue;
	}

	public void set(T value) {
		mValue = value;
	}
}
