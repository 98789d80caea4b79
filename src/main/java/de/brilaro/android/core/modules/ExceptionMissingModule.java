package de.brilaro.android.core.modules;

/**
 * Use this exception when throwing if a depending module is not available
 *
 */
public class ExceptionMissingModule extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public ExceptionMissingModule() {
		super();
	}


	public ExceptionMissingModule(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}


	public ExceptionMissingModule(String detailMessage) {
		super(detailMessage);
	}


	public ExceptionMissingModule(Throwable throwable) {
		super(throwable);
	}
}
