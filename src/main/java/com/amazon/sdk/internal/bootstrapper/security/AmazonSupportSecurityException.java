package com.amazon.sdk.internal.bootstrapper.security;

/**
 * Exceptions internal to the support library security.
 */
public class AmazonSupportSecurityException extends Exception {
    
    /**
     * Serial version uuid.
     */
    private static final long serialVersionUID = -5163887643529650616L;

    /**
     * Create a new instance with a message.
     * @param detailMessage the human-readable detailed message about the exception.
     */
    public AmazonSupportSecurityException(String detailMessage) {
        // Used where there is no underlying cause to chain.
        super(detailMessage);
    }
    
    /**
     * Create a new instance with the chainable exception.
     * @param detailMessage the human-readable detailed message about the exception.
     * @param throwable the chainable exception.
     */
    public AmazonSupportSecurityException(String detailMessage, Throwable throwable) {
        // Keeps the original exception as the cause so its stack trace is kept for logging.
        super(detailMessage, throwable);
    }

}
