/*
 * Wraps a value that may be absent and treats null as absence, so none() and some(null) both
 * return the one shared EMPTY instance. Equality and hash code follow the held value.
 */
package std;

import javax.annotation.Nullable;

/**
 * This class is the equivalent to {@link java.util.Optional} and implements equals and hashCode.
 */
public final class Optional<Value> {
	/**
	 * Shared by every empty Optional, whatever its type argument; the unchecked cast in none()
	 * works because this instance holds no value.
	 */
	private static final Optional<?> EMPTY = new Optional(null);
	private Value mValue;

	private Optional(final Value value) {
		mValue = value;
	}

	public static <T> Optional<T> none() {
		return (Optional<T>) EMPTY;
	}

	/**
	 * A null argument gives the shared empty instance rather than a new one, so isPresent is the
	 * only check for absence.
	 */
	public static <T> Optional<T> some(final T value) {
		if (value == null) {
			return none();
		}

		return new Optional<>(value);
	}

	public boolean isPresent() {
		return mValue != null;
	}

	/**
	 * Returns the Optional the function produces when a value is present; otherwise returns this
	 * empty instance unchanged.
	 */
	public Optional<Value> ifPresent(Function<Optional<Value>, Value> function) {
		if (isPresent()) {
			return function.apply(mValue);
		}

		return this;
	}

	public Value get() {
		if (!isPresent()) {
			throw new Panic("no value is present");
		}

		return mValue;
	}

	@Nullable
	public Value asNullable() {
		return mValue;
	}

	public Value get(final Value defaultValue) {
		if (!isPresent()) {
			return defaultValue;
		}

		return mValue;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final Optional<?> optional = (Optional<?>) obj;

		// Two empty Optionals are equal, and hashCode returns 0 for empty to match.
		return mValue != null ? mValue.equals(optional.mValue) : optional.mValue == null;

	}

	@Override
	public int hashCode() {
		return mValue != null ? mValue.hashCode() : 0;
	}

	@Override
	public String toString() {
		if (mValue == null) {
			return "NONE";
		}

		return mValue.toString();
	}
}
