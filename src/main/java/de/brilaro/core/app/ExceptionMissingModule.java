/*
 * Unchecked exception raised when a required module cannot be found; its four constructors only
 * pass the message and cause through to RuntimeException.
 */
package de.brilaro.core.app;

/**
 * Signals that a required module dependency cannot be found.
 */
public class ExceptionMissingModule extends RuntimeException {

   private static final long serialVersionUID = -5723013025665604106L;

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
