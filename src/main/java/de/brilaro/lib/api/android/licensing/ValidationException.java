package de.brilaro.lib.api.android.licensing;

/**
 * Used when an obfuscation or unobfuscation operation fails.
 */
public class ValidationException extends Exception {

	/**
	 * Kept at 1 so serialized instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public ValidationException() {
		super();
	}

	public ValidationException(String s) {
		super(s);
	}
}
