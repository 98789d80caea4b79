package de.brilaro.lib.api.android.licensing;

/**
 * An interface that obfuscates and deobfuscates strings. Obfuscators may be
 * used by Policy implementations to write and read data from a (private)
 * preferences file.
 * 
 */
public interface Obfuscator {
	/**
	 * Obfuscates the original string.
	 * 
	 * @param original
	 *            the original value
	 * @return the obfuscated string (must be valid for a properties file)
	 */
	String obfuscate(String original, String key);

	/**
	 * Unobfuscates the given string to its original value.
	 * 
	 * @param obfuscated
	 *            the obfuscated string that was returned by a previous call to
	 *            {@link #obfuscate(String, String)}
	 * @return the original, unobfuscated string
	 * @throws ValidationException
	 *             if the string cannot be successfully unobfuscated
	 */
	String unobfuscate(String obfuscated, String key) throws ValidationException;
}
