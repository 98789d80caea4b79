package com.amazon.sdk.internal.bootstrapper;

/**
 * A library could not be put on the application's class path.
 */
public class ClasspathManagerException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The only constructor, so the exception always carries the failure that stopped the load.
     */
    public ClasspathManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
