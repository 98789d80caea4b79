package std;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Strings {
	private Strings() {
	}

	/**
	 * Splits at each separator and leaves out empty elements, so "/a//b/" gives [a, b].
	 */
	public static String[] split(final String str, final char separator) {
		final List<String> rv = new ArrayList<>();
		int start = 0;
		// Running to length inclusive flushes the last element; an empty string gives an empty
		// array.
		for (int i = 0; i <= str.length(); i++) {
			if (i == str.length() || str.charAt(i) == separator) {
				if (i > start) {
					rv.add(str.substring(start, i));
				}
				start = i + 1;
			}
		}
		return rv.toArray(new String[0]);
	}

	public static byte[] asBytesUTFCustom(final String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}
}
