package std;

/**
 * Mutable object holder. It holds no lock, so concurrent updates need outside synchronization.
 */
public final class RefObject<T> {
	private T mValue;

	public RefObject() {
	}

	public RefObject(final T value) {
		mValue = value;
	}

	public void set(final T value) {
		mValue = value;
	}

	public T get() {
		return mValue;
	}
}
