/*
 * Unchecked JSON failure; the wrapping constructor reuses the cause's message, so the cause must
 * not be null.
 */
package de.brilaro.core.json;

/**
 * An unchecked form of org.json's JSONException.
 */
public class JSONException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
