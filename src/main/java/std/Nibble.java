package std;

/**
 * This class represents a 4-bit value, the higher or the lower nibble of a byte.
 */
public final class Nibble extends Number implements Comparable<Nibble> {
	/**
	 * One shared instance per value from 0 to 15, so create, lowNibble and highNibble never
	 * allocate a new Nibble.
	 */
	private static final Nibble[] sCache;

	static {
		sCache = new Nibble[16];

		// A byte counter is enough because the loop stops at 16.
		for (byte i = 0; i < sCache.length; i += 1) {
			sCache[i] = new Nibble(i);
		}
	}

	private final byte mValue;

	private Nibble(final byte value) {
		mValue = value;
	}

	/**
	 * Returns the nibble for the given value. Values outside of 0 to 15 throw an exception.
	 */
	public static Nibble create(final byte value) throws IndexOutOfBoundsException {
		// The value indexes the cache directly, so any value outside 0 to 15, negatives included,
		// throws ArrayIndexOutOfBoundsException.
		return sCache[value];
	}

	/**
	 * Returns the nibble for the given value. Values outside of 0 to 15 throw an exception.
	 */
	public static Nibble create(final int value) throws IndexOutOfBoundsException {
		return sCache[value];
	}

	/**
	 * Returns the Nibble of the lower 4 bits of the given byte.
	 */
	public static Nibble lowNibble(final byte value) {
		return sCache[low(value)];
	}

	/**
	 * Returns the Nibble of the higher 4 bits of the given byte.
	 */
	public static Nibble highNibble(final byte value) {
		return sCache[high(value)];
	}

	public static byte createByte(final int low, final int high) {
		// Ints are narrowed to byte first, so only the low 8 bits of each argument are used.
		return createByte((byte) low, (byte) high);
	}

	public static byte createByte(final Nibble low, final Nibble high) {
		return createByte(low.mValue, high.mValue);
	}

	public static byte createByte(final byte low, final byte high) throws ArithmeticException {
		// The range check only runs while debug features are active; otherwise larger inputs spill
		// into the other nibble's bits.
		if (FeaturesLang.Debug.isActive() && (low >= 16 || high >= 16)) {
			throw new ArithmeticException("Values must be between 0 and 16.");
		}

		// low fills bits 0-3 and high fills bits 4-7. For example, low 5 and high 10 give 0xA5,
		// which is -91 as a byte.
		return (byte) (low | high << 4);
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

	@Override
	public int compareTo(final Nibble other) {
		return Lang.compare(mValue, other.mValue);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final Nibble other = (Nibble) obj;

		return mValue == other.mValue;
	}

	@Override
	public int hashCode() {
		return mValue;
	}

	@Override
	public String toString() {
		return Byte.toString(mValue);
	}

	public static byte high(final byte byt) {
		// Masking with 0xFF first stops sign extension, so 0xA5 (-91) gives 10 instead of a
		// negative result.
		return (byte) ((byt & 0xFF) >> 4);
	}

	public static byte low(final byte byt) {
		// For example, 0xA5 gives 5.
		return (byte) (byt & 0xF);
	}
}
