package de.brilaro.core.lang;

import java.io.IOException;

/**
 * Carries an {@link IOException} through code that cannot declare it.
 */
public class RuntimeIOException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only an IOException can be carried; getCause gives it back.
	 */
	public RuntimeIOException(IOException cause) {
		super(cause);
	}
}
