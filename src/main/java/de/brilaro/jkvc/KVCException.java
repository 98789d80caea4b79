/*
 * Unchecked exception thrown by every Session, Result and Transaction method, with the four usual
 * RuntimeException constructors.
 */
package de.brilaro.jkvc;

public class KVCException extends RuntimeException {
	private static final long serialVersionUID = -5309410521067818561L;

	public KVCException() {
		super();
	}

	public KVCException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public KVCException(String detailMessage) {
		super(detailMessage);
	}

	public KVCException(Throwable throwable) {
		super(throwable);
	}
}
