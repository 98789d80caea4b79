package de.brilaro.core.io;

/**
 * Base of the library's own checked I/O failures.
 */
public class IOException extends java.io.IOException {

	/**
	 * A java.io.IOException subclass, so catches of the standard type also take these.
	 */
	private static final long serialVersionUID = 1L;

	public IOException() {
		super();
	}

	public IOException(String message) {
		super(message);
	}

	public IOException(String message, Throwable cause) {
		super(message, cause);
	}

	public IOException(Throwable cause) {
		super(cause);
	}
}
