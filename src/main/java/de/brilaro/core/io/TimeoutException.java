package de.brilaro.core.io;

/**
 * An I/O operation gave up waiting.
 */
public class TimeoutException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a cause can be given; the message is the cause's toString.
	 */
	public TimeoutException(Throwable cause) {
		super(cause);
	}
}
