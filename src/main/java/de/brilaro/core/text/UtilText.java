/*
 * Static UTF-8 text helpers: whole-stream and whole-file reads, whole-file writes, and splitting
 * and joining on single separators.
 */
package de.brilaro.core.text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import de.brilaro.core.io.UtilIO;

/**
 * Text helpers: UTF-8 files and streams, splitting and joining.
 */
public final class UtilText {

	private UtilText() {
	}

	/**
	 * Reads the stream to its end as UTF-8; the stream is left open.
	 */
	public static String readUTF(InputStream in) throws IOException {
		// Decodes the bytes UtilIO.read returns; malformed UTF-8 sequences become replacement
		// characters rather than errors.
		return new String(UtilIO.read(in), StandardCharsets.UTF_8);
	}

	public static String readUTF(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readUTF(in);
		} finally {
			in.close();
		}
	}

	public static void writeUTF(File file, String text) throws IOException {
		// FileOutputStream creates the file or truncates an existing one, so the text replaces any
		// earlier content.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Splits at each separator; empty parts are kept, so "a::b" gives "a", "", "b".
	 */
	public static String[] split(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		// Each separator closes the part before it and the final add takes the rest, so "a:" gives
		// "a" and "", and an empty text gives one empty string.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	public static String join(Collection<?> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object part : parts) {
			if (!first) {
				sb.append(separator);
			}
			first = false;
			// StringBuilder writes null elements as "null"; an empty collection gives an empty
			// string.
			sb.append(part);
		}
		return sb.toString();
	}

	public static String join(long[] values, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
