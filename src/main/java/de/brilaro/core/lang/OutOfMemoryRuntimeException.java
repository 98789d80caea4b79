/*
 * Unchecked exception with the four standard RuntimeException constructors, each passing its
 * message and cause straight to the superclass.
 */
package de.brilaro.core.lang;

public class OutOfMemoryRuntimeException extends RuntimeException {

	public OutOfMemoryRuntimeException() {
	}

	public OutOfMemoryRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public OutOfMemoryRuntimeException(String message) {
		super(message);
	}

	public OutOfMemoryRuntimeException(Throwable cause) {
		super(cause);
	}
}
