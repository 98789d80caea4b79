/*
 * Mutable int box whose increment and decrement methods differ only in whether they return the
 * value from before or after the change. inc, incrementBefore and incrementAndGet() return the new
 * value; incrementAfter and decrementAfter return the old one.
 */
package std;

public final class RefInt extends Number {
	private static final long serialVersionUID = 3418853026055525275L;
	private int mValue;

	public RefInt() {
	}

	public RefInt(final int value) {
		mValue = value;
	}

	public void set(final int value) {
		mValue = value;
	}

	public int get() {
		return mValue;
	}

	@Override
	public int intValue() {
		return mValue;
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

	public RefInt add(final int add) {
		mValue += add;
		return this;
	}

	/**
	 * Adds any amount, negatives included, and returns the sum; like the other arithmetic here, it
	 * wraps on int overflow.
	 */
	public int incrementAndGet(final int increment) {
		mValue += increment;
		return mValue;
	}
	public int incrementAndGet() {
		// Delegates to incrementBefore, so this returns the value from after the increment.
		return incrementBefore();
	}

	/**
	 * Post-increment: with 5 stored, this returns 5 and leaves 6.
	 */
	public int incrementAfter() {
		return mValue++;
	}

	public int inc() {
		mValue += 1;
		return mValue;
	}

	public int incrementBefore() {
		mValue += 1;
		return mValue;
	}

	public int decrementAfter() {
		final int oldValue = mValue;
		mValue -= 1;
		return oldValue;
	}

	public int decrementBefore() {
		mValue -= 1;
		return mValue;
	}

	@Override
	public String toString() {
		return Integer.toString(mValue);
	}
}
