package com.amazon.sdk.internal.bootstrapper.hidden;

/**
 * Used to identify what sort of exception warranted a failure.
 */
public class HiddenAccessException extends Exception {

    /**
     * Auto-generated
     */
    private static final long serialVersionUID = -6577041854093898389L;

    /**
     * Wraps a reflection failure so callers handle a single checked type.
     */
    public HiddenAccessException(Throwable ex) {
        super(ex);
    }

    public HiddenAccessException(String message) {
        super(message);
    }

    public HiddenAccessException(String message, Throwable ex) {
        super(message, ex);
    }

}
