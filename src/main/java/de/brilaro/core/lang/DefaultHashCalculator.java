package de.brilaro.core.lang;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A {@link HashCalculator} on a {@link MessageDigest} of the given algorithm name, e.g. "MD5".
 * Numbers are fed as their big-endian bytes; a null string or hashable adds nothing.
 */
final class DefaultHashCalculator implements HashCalculator {

	private final MessageDigest mDigest;

	DefaultHashCalculator(String algorithm) {
		try {
			mDigest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(algorithm, e);
		}
	}

	@Override
	public void reset() {
		mDigest.reset();
	}

	@Override
	public void update(byte[] bytes) {
		if (bytes != null) {
			mDigest.update(bytes);
		}
	}

	@Override
	public void update(String str) {
		if (str != null) {
			mDigest.update(str.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public void update(int i) {
		mDigest.update(Bits.getBytes(i));
	}

	@Override
	public void update(long l) {
		mDigest.update(Bits.getBytes(l));
	}

	@Override
	public void update(float f) {
		update(Float.floatToRawIntBits(f));
	}

	@Override
	public void update(double d) {
		update(Double.doubleToRawLongBits(d));
	}

	@Override
	public void update(boolean b) {
		mDigest.update((byte) (b ? 1 : 0));
	}

	@Override
	public void update(Hashable hashable) {
		if (hashable != null) {
			hashable.hash(this);
		}
	}

	@Override
	public String getHash() {
		return Bits.asHexString(mDigest.digest());
	}
}
