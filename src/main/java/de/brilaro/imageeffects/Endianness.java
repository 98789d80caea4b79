package de.brilaro.imageeffects;

import java.nio.ByteOrder;

/**
 * Byte order of an image's pixel buffer.
 */
public enum Endianness {
	BIG_ENDIAN, LITTLE_ENDIAN;

	public static Endianness fromByteOrder(ByteOrder order) {
		return order == ByteOrder.BIG_ENDIAN ? BIG_ENDIAN : LITTLE_ENDIAN;
	}
}
