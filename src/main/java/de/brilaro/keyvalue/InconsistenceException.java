/*
 * Unchecked exception, so it can be thrown without a throws clause; each constructor forwards its
 * message and/or cause to RuntimeException.
 */
package de.brilaro.keyvalue;

public class InconsistenceException extends RuntimeException {


    public InconsistenceException() {
        super();
    }

    public InconsistenceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InconsistenceException(String detailMessage) {
        super(detailMessage);
    }

    public InconsistenceException(Throwable throwable) {
        super(throwable);
    }

}
