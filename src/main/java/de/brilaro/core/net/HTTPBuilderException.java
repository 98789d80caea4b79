/*
 * Unchecked exception that wraps failures from building or sending a request, such as encoding
 * errors or URL errors, so callers need not declare it.
 */
package de.brilaro.core.net;

public class HTTPBuilderException extends RuntimeException {

	public HTTPBuilderException() {
		super();
	}

	public HTTPBuilderException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public HTTPBuilderException(String detailMessage) {
		super(detailMessage);
	}

	public HTTPBuilderException(Throwable throwable) {
		super(throwable);
	}
}
