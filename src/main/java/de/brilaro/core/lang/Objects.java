/*
 * Static helpers that turn stack traces and cause chains into text, compare possibly-null objects,
 * destroy Destroyable instances under their own lock, search cause chains by class or message, and
 * compute hashes with an MD5 HashCalculator. getHash and getHashCalculator share one calculator
 * per thread whenever OPTION_HASH_USE_THREAD_LOCAL is true.
 */
package de.brilaro.core.lang;

import std.DefaultHashCalculator;
import std.HashCalculator;
import std.Hashable;

public final class Objects {
  /**
   * When true, a thread-local HashCalculator is reused by {@link #getHashCalculator()} instead of
   * creating a new one on each call.
   */
  public static boolean OPTION_HASH_USE_THREAD_LOCAL = true;

  private static final ThreadLocal<DefaultHashCalculator> sHashProvider = new ThreadLocal<DefaultHashCalculator>();

  public static String getStackTrace() {
    final String cr = System.getProperty("line.separator");
    StringBuilder sb = new StringBuilder("");
    StackTraceElement[] st = Thread.currentThread().getStackTrace();
    for (StackTraceElement elem : st) {
      sb.append(elem);
      sb.append(cr);
    }
    return sb.toString();
  }

  /**
   * Null yields "no throwable"; otherwise the throwable's own frames come first, then the loop
   * writes a "Caused by:" block with indented frames for it and for each getCause in turn.
   */
  public static String getStackTrace(Throwable e) {
    final String cr = System.getProperty("line.separator");
    if (e == null) {
      return "no throwable";
    }
    StringBuilder sb = new StringBuilder("");
    sb.append(e.toString());
    sb.append(cr);

    StackTraceElement[] st = e.getStackTrace();
    for (StackTraceElement elem : st) {
      sb.append(elem);
      sb.append(cr);
    }
    while (e != null) {
      sb.append("Caused by: ");
      sb.append(e.toString());
      sb.append(cr);
      st = e.getStackTrace();
      for (StackTraceElement elem : st) {
        sb.append("     ");
        sb.append(elem);
        sb.append(cr);
      }
      sb.append(cr);
      sb.append(cr);
      e = e.getCause();
    }
    return sb.toString();
  }

  public static boolean equals(Object o1, Object o2) {
    if (o1 == o2) {
      return true;
    }
    if (o1 != null) {
      return o1.equals(o2);
    } else {
      // When o1 is null, o2 is non-null here because o1 == o2 already failed, so o2.equals(o1) can
      // be called.
      return o2.equals(o1);
    }
  }

  /**
   * Convenient method to destroy an object which may be null and which may be not a destroyable.
   */
  public static boolean destroy(Object o) throws Exception {
    if (o == null) {
      return false;
    } else if (o instanceof Destroyable) {
      Destroyable destroyable = (Destroyable) o;
      // Checking isDestroyed under the object's lock keeps concurrent callers from calling destroy
      // while it still reports not destroyed; true is returned even if it already was destroyed.
      synchronized (destroyable) {
        if (!destroyable.isDestroyed()) {
          destroyable.destroy();
        }
      }
      return true;
    } else {
      return false;
    }
  }

  public static boolean destroy(Object o, boolean repropagate) {
    try {
      if (o == null) {
        return false;
      } else if (o instanceof Destroyable) {
        Destroyable destroyable = (Destroyable) o;
        synchronized (destroyable) {
          if (!destroyable.isDestroyed()) {
            destroyable.destroy();
          }
        }
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      // Failures become a RuntimeException when repropagate is set, otherwise they are printed and
      // false is returned.
      if (repropagate) {
        throw new RuntimeException("not able to destroy object", e);
      } else {
        e.printStackTrace();
      }
      return false;
    }
  }

  public static boolean traceContains(Throwable x, Class<? extends Throwable> clazz) {
    while (x != null) {
      // isAssignableFrom lets subclasses of clazz match too.
      if (clazz.isAssignableFrom(x.getClass())) {
        return true;
      } else {
        x = x.getCause();
      }
    }
    return false;
  }

  public static boolean traceContains(Throwable x, String clazz) {
    while (x != null) {
      // Only the exact fully qualified class name matches; subclasses do not.
      if (clazz.equals(x.getClass().getName())) {
        return true;
      } else {
        x = x.getCause();
      }
    }
    return false;
  }

  public static boolean traceContainsMessage(Throwable x, String message) {
    // Lowercasing both sides makes the substring search case-insensitive; throwables with a null
    // message are skipped.
    message = message.toLowerCase();
    while (x != null) {
      String msg = x.getMessage();
      if (msg != null && msg.toLowerCase().contains(message)) {
        return true;
      } else {
        x = x.getCause();
      }
    }
    return false;
  }

  public static String getHash(Hashable hashable) {
    final HashCalculator calc = getHashCalculator();
    if (hashable != null) {
      hashable.hash(calc);
    }
    return calc.getHash();
  }

  public static HashCalculator getHashCalculator() {
    if (OPTION_HASH_USE_THREAD_LOCAL) {
      DefaultHashCalculator res = sHashProvider.get();
      // Each thread keeps one calculator, reset on every call, so a caller must finish with it
      // before the same thread calls this or getHash again.
      if (res == null) {
        res = new DefaultHashCalculator("MD5");
        sHashProvider.set(res);
      }
      res.reset();
      return res;
    } else {
      return new DefaultHashCalculator("MD5");
    }
  }

}
