package de.brilaro.lib.test;

/**
 * The assert failed error can be thrown and will cause the engine to stop further processing
 * and assume the whole test failed
 */
public class AssertionFailedError extends RuntimeException {


    public AssertionFailedError() {
    }

    public AssertionFailedError(String message, Throwable cause) {
        super(message, cause);
    }

    public AssertionFailedError(String detailMessage) {
        super(detailMessage);
    }

    public AssertionFailedError(Throwable throwable) {
        super(throwable);
    }
}
