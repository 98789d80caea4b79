/*
 * Helpers for treating signed Java values as unsigned.
 */
package de.brilaro.core.lang;

/**
 * Handle explicitly unsigned values.
 */
public final class Unsigned {
	public static final byte U0 = 0x00;
	public static final byte U128 = (byte) 0x80;
	public static final byte U255 = (byte) 0xff;

	public static byte getUnsignedByte(int value) {
		throw new NotYetImplementedException();
	}

	public static long getUnsignedIntValue(int x) {
		// Masking to the low 32 bits in a long drops sign extension: -1 becomes 4294967295.
		return x & 0x00000000ffffffffL;
	}

}
