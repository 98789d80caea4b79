package de.brilaro.core.lang;

/**
 * Thrown by an implementation that does not support the called operation, e.g. a write on a
 * read-only view.
 */
public class OperationNotSupportedException extends RuntimeException {

	/**
	 * Unchecked and unrelated to java.lang.UnsupportedOperationException; catching that does not
	 * catch this.
	 */
	private static final long serialVersionUID = 1L;

	public OperationNotSupportedException() {
		super();
	}

	public OperationNotSupportedException(String message) {
		super(message);
	}
}
