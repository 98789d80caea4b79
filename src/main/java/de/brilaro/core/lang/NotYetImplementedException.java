package de.brilaro.core.lang;

/**
 * Thrown by code paths that are declared but not implemented.
 */
public class NotYetImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of such a path need no throws clause.
	 */
	public NotYetImplementedException() {
		super();
	}

	public NotYetImplementedException(String message) {
		super(message);
	}
}
