package de.brilaro.core.transaction;

/**
 * A transaction could not be committed or was used where it is not valid.
 */
public class TransactionFailedException extends RuntimeException {

	/**
	 * Unchecked, so transaction code needs no throws clause for it.
	 */
	private static final long serialVersionUID = 1L;

	public TransactionFailedException(String message) {
		super(message);
	}

	public TransactionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
