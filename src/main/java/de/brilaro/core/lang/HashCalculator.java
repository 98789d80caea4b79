package de.brilaro.core.lang;

/**
 * An accumulating hash: feed values with update, then read the result with getHash.
 */
public interface HashCalculator {

	void reset();

	void update(byte[] bytes);

	void update(String str);

	void update(int i);

	void update(long l);

	void update(float f);

	void update(double d);

	void update(boolean b);

	void update(Hashable hashable);

	/**
	 * Returns the hash as lower-case hex digits and resets the calculator.
	 */
	String getHash();
}
