package de.brilaro.core.json;

/**
 * Lenient reads from JSON objects.
 */
public final class JSONHelper {

	private JSONHelper() {
	}

	/**
	 * The string under key, or fallback if the key is missing or null.
	 */
	public static String getString(JSONObject object, String key, String fallback) {
		// A present non-string value comes back as text, e.g. 5 as "5".
		return object.optString(key, fallback);
	}
}
