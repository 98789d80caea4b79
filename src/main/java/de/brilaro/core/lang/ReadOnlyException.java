/*
 * Unchecked exception whose four constructors mirror RuntimeException's, passing message and cause
 * unchanged to the superclass; it declares a fixed serialVersionUID.
 */
package de.brilaro.core.lang;

public class ReadOnlyException extends RuntimeException {

    private static final long serialVersionUID = 4807288347259972824L;

    public ReadOnlyException() {
        super();
    }

    public ReadOnlyException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ReadOnlyException(final String message) {
        super(message);
    }

    public ReadOnlyException(final Throwable cause) {
        super(cause);
    }

}
