package de.brilaro.supportiety.client;

/**
 * An exception indicating an invalid operation, e.g. authentication error
 * user has no permission, missing parameters and so on...
 */
public class SupportietyException extends RuntimeException {
	/**
	 * Unchecked, so the client methods can throw it from inside the response callbacks.
	 */
	private static final long serialVersionUID = 4168961782416668784L;

	// errorcodes
	public static int CODE_UNKOWN = -1;
	public static int CODE_UNKOWN_SESSION = 1;
	public static int CODE_INVALID_USER = 2;

	private final int code;

	public SupportietyException(int code) {
		super();
		this.code = code;
	}

	public SupportietyException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public SupportietyException(int code, String message) {
		super(message);
		this.code = code;
	}

	public SupportietyException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

}
