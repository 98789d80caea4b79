/*
 * Combines the hash codes of several objects using a multiplier of 31; for example, a single "a"
 * gives 31*1+97 = 128.
 */
package de.brilaro.lib.utils.io;

public class HashUtils {

	public static int hashCode(Object... objects) {
		int result = 1;
		for (Object o : objects) {
			result = 31 * result + o.hashCode();
		}
		return result;
	}

}
