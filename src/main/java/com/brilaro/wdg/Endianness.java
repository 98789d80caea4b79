package com.brilaro.wdg;

import java.nio.ByteOrder;

/**
 * Byte order of a bitmap's pixel buffer.
 */
public enum Endianness {
	BIG_ENDIAN, LITTLE_ENDIAN;

	public static Endianness fromByteOrder(ByteOrder order) {
		// ByteOrder has only two orders, so anything not big-endian is little-endian.
		return order == ByteOrder.BIG_ENDIAN ? BIG_ENDIAN : LITTLE_ENDIAN;
	}
}
