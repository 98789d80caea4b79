/*
 * Checked exception in the project's IOException hierarchy for corrupted stored data; each
 * constructor forwards its message and/or cause to the superclass.
 */
package de.brilaro.keyvalue;

import de.brilaro.core.io.IOException;

public class CorruptedException extends IOException {

	
	public CorruptedException() {
		super();
	}

	public CorruptedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CorruptedException(String detailMessage) {
		super(detailMessage);
	}

	public CorruptedException(Throwable throwable) {
		super(throwable);
	}

}
