package de.brilaro.core.codec.binary;

/**
 * Base64 with the flags of Android's Base64 (the coding is the JDK's): URL_SAFE uses '-' and '_',
 * NO_PADDING drops the '=' and NO_WRAP leaves out the line breaks after every 76 characters.
 */
public final class Base64 {

	public static final int DEFAULT = 0;
	public static final int NO_PADDING = 1;
	public static final int NO_WRAP = 2;
	public static final int URL_SAFE = 8;

	private Base64() {
	}

	public static String encodeToString(byte[] input, int flags) {
		java.util.Base64.Encoder encoder;
		if ((flags & URL_SAFE) != 0) {
			encoder = java.util.Base64.getUrlEncoder();
		} else {
			encoder = java.util.Base64.getEncoder();
		}
		if ((flags & NO_PADDING) != 0) {
			encoder = encoder.withoutPadding();
		}
		String text = encoder.encodeToString(input);
		if ((flags & NO_WRAP) != 0) {
			return text;
		}
		StringBuilder wrapped = new StringBuilder();
		for (int i = 0; i < text.length(); i += 76) {
			wrapped.append(text, i, Math.min(text.length(), i + 76)).append('\n');
		}
		return wrapped.toString();
	}

	public static byte[] decode(String text, int flags) {
		String plain = text.replaceAll("\\s", "");
		if ((flags & URL_SAFE) != 0) {
			return java.util.Base64.getUrlDecoder().decode(plain);
		}
		return java.util.Base64.getDecoder().decode(plain);
	}
}
