/*
 * Mutable long box with the same before and after pairs as RefInt: inc, incrementBefore and
 * incrementAndGet() return the new value, while incrementAfter and decrementAfter return the old
 * one.
 */
package std;

public final class RefLong extends Number {
	private long mValue;

	public RefLong() {
	}

	public RefLong(final long value) {
		mValue = value;
	}

	public void set(final long value) {
		mValue = value;
	}

	public long get() {
		return mValue;
	}

	@Override
	public int intValue() {
		// Narrowing to int is delegated to Lang.castInt instead of a plain cast.
		return Lang.castInt(mValue);
	}

	@Override
	public long longValue() {
		return mValue;
	}

	@Override
	public float floatValue() {
		return mValue;
	}

	@Override
	public double doubleValue() {
		return mValue;
	}

	public RefLong add(final long add) {
		mValue += add;
		return this;
	}

	public long incrementAndGet(final long increment) {
		mValue += increment;
		return mValue;
	}
	public long incrementAndGet() {
		// Delegates to incrementBefore, so this returns the value after the increment.
		return incrementBefore();
	}

	public long incrementAfter() {
		return mValue++;
	}

	public long inc() {
		mValue += 1;

		return mValue;
	}

	public long incrementBefore() {
		mValue += 1;
		return mValue;
	}

	/**
	 * Saves the value first so the caller gets the value from before the decrement: with 3 stored,
	 * this returns 3 and leaves 2.
	 */
	public long decrementAfter() {
		final long oldValue = mValue;

		mValue -= 1;

		return oldValue;
	}

	public long decrementBefore() {
		mValue -= 1;

		return mValue;
	}

	@Override
	public String toString() {
		return Long.toString(mValue);
	}
}
