/*
 * Checked exception whose four constructors only forward an optional message and cause to
 * Exception, adding no fields or behaviour.
 */
package de.brilaro.keyvalue;

/**
 * Extends Exception rather than RuntimeException, so every caller must catch or declare it.
 */
public class UnsupportedDataAccessException extends Exception {

    public UnsupportedDataAccessException() {
        super();
    }

    public UnsupportedDataAccessException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnsupportedDataAccessException(String detailMessage) {
        super(detailMessage);
    }

    public UnsupportedDataAccessException(Throwable throwable) {
        super(throwable);
    }
}
