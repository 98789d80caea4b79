package de.brilaro.keyvalue;

import java.io.IOException;

/**
 * A quota refuses an operation on a keyspace, e.g. because the keyspace is full.
 */
public class QuotaException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * An IOException, so callers that handle I/O failures also catch a refused quota.
	 */
	public QuotaException(String message) {
		super(message);
	}
}
