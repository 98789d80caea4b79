/*
 * Every update feeds one java.util.zip.CRC32 instance; engineDigest reads and resets it, so each
 * digest covers only the bytes since the last digest or reset.
 */
package std.hash;

import java.security.MessageDigest;

/**
 * CRC32 as a MessageDigest of 4 bytes, big endian, on java.util.zip.CRC32.
 */
public class CRC32 extends MessageDigest {
	private final java.util.zip.CRC32 mCrc = new java.util.zip.CRC32();

	public CRC32() {
		super("CRC32");
	}

	@Override
	protected void engineUpdate(byte input) {
		mCrc.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		mCrc.update(input, offset, len);
	}

	@Override
	protected int engineGetDigestLength() {
		return 4;
	}

	@Override
	protected byte[] engineDigest() {
		final long v = mCrc.getValue();
		mCrc.reset();
		// Keeps the low 32 bits of the long, e.g. 0x1A2B3C4D becomes 1A 2B 3C 4D.
		return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}

	@Override
	protected void engineReset() {
		mCrc.reset();
	}
}
