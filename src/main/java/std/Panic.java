package std;

/**
 * Thrown on a usage error or a broken invariant, which the caller is not meant to handle.
 */
public class Panic extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public Panic() {
	}

	public Panic(final String message) {
		super(message);
	}

	public Panic(final Throwable cause) {
		super(cause);
	}

	/**
	 * A cause that is no Throwable goes into the message.
	 */
	public Panic(final String message, final Object cause) {
		// For example message "bad" and cause 42 give "bad: 42" with no cause; a null cause gives
		// "bad: null".
		super(cause instanceof Throwable ? message : message + ": " + cause,
				cause instanceof Throwable ? (Throwable) cause : null);
	}
}
