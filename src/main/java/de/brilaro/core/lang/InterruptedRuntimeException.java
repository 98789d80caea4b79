package de.brilaro.core.lang;

/**
 * Unchecked signal that a thread was interrupted while it waited or worked.
 */
public class InterruptedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creating this leaves the thread's interrupt flag as it is.
	 */
	public InterruptedRuntimeException() {
		super();
	}

	public InterruptedRuntimeException(Throwable cause) {
		super(cause);
	}
}
