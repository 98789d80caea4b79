/*
 * Thin wrapper over SLF4J: getLogger returns an instance bound to one class's logger for its
 * one-letter methods, while the static variants look up the class's logger on every call. The
 * varargs warn joins its arguments into a single message.
 */
package de.brilaro.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {
  private final Logger mLogger;

  private Log(Class<?> clazz) {
    mLogger = LoggerFactory.getLogger(clazz);
  }

  public void d(String msg) {
    mLogger.debug(msg);
  }

  public void w(String msg) {
    mLogger.warn(msg);
  }

  public void e(String msg) {
    mLogger.error(msg);
  }

  public void t(String msg) {
    mLogger.trace(msg);
  }

  public void t(String msg, Throwable e) {
    mLogger.trace(msg);
  }

  public static Log getLogger(Class<?> clazz) {
    return new Log(clazz);
  }

  public static void d(Class<?> clazz, String msg) {
    LoggerFactory.getLogger(clazz).debug(msg);
  }

  public static void w(Class<?> clazz, String msg) {
    LoggerFactory.getLogger(clazz).warn(msg);
  }

  public static void w(Class<?> clazz, String msg, Throwable e) {
    LoggerFactory.getLogger(clazz).warn(msg, e);
  }

  public static void w(Class<?> clazz, Object... args) {
    final String msg = toString(args);
    LoggerFactory.getLogger(clazz).warn(msg);
  }

  public static void e(Class<?> clazz, String msg) {
    LoggerFactory.getLogger(clazz).error(msg);
  }

  public static void e(Class<?> clazz, String msg, Throwable e) {
    LoggerFactory.getLogger(clazz).error(msg, e);
  }

  /**
   * Same as the (clazz, msg, e) form, with the arguments in the other order.
   */
  public static void e(Class<?> clazz, Throwable e, String msg) {
    LoggerFactory.getLogger(clazz).error(msg, e);
  }

  public static void e(Class<?> clazz, Throwable e) {
    // The error is logged with an empty message, so only the throwable carries detail.
    LoggerFactory.getLogger(clazz).error("", e);
  }

  public static void t(Class<?> clazz, String msg) {
    LoggerFactory.getLogger(clazz).trace(msg);
  }

  /**
   * Concatenates the non-null arguments' toString results with no separator, so ("a", null, 3)
   * gives "a3"; a null or empty array gives an empty string.
   */
  private static String toString(Object[] args) {
    if (args == null) {
      return "";
    }

    int N = args.length;

    if (N == 0) {
      return "";
    }
    if (N == 1) {
      if (args[0] == null) {
        return "";
      }
      return args[0].toString();
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < N; ++i) {
      Object o = args[i];
      if (o != null) {
        sb.append(o.toString());
      }
    }
    return sb.toString();
  }

}
