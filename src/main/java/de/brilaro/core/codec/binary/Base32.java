package de.brilaro.core.codec.binary;

/**
 * Base32 (RFC 4648) text for bytes, e.g. for file names; the coding is commons-codec's.
 */
public final class Base32 {

	private static final org.apache.commons.codec.binary.Base32 CODEC = new org.apache.commons.codec.binary.Base32();

	private Base32() {
	}

	/**
	 * The output uses only A-Z, 2-7 and = padding, all in one case, so file names survive
	 * case-insensitive file systems.
	 */
	public static String encode(byte[] bytes) {
		return CODEC.encodeAsString(bytes);
	}

	public static byte[] decode(String text) {
		return CODEC.decode(text);
	}
}
