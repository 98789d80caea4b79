package de.brilaro.core.log;

public class UtilLog {

  /**
   * Returns the current call stack, skipping the first two frames.
   */
  public static String getCurrentCallStack(String header) {
    final String cr = System.getProperty("line.separator");
    final StringBuilder sb = new StringBuilder("");
    final StackTraceElement[] th = Thread.currentThread().getStackTrace();

    // The header line ends in "\n", while the lines after it use the platform line separator.
    sb.append(header + " starts at:" + "\n");
    for (int i = 0; i < th.length; i++) {
      // Skips the first two frames, which are the stack-trace call itself and this method, so the
      // output begins at the caller.
      if (i < 2) {
        continue;
      }
      sb.append(th[i]);
      sb.append(cr);
    }

    return sb.toString();
  }

  /**
   * Transforms a throwable and all its causes into a string by iterating through the stack trace.
   * 
   * @return a safe string
   */
  public static String toString(Throwable x) {
    final String cr = System.getProperty("line.separator");
    // A null throwable gives a fixed text instead of throwing.
    if (x == null) {
      return "no throwable";
    }
    StringBuilder sb = new StringBuilder("");
    sb.append(x.toString());
    sb.append(cr);

    StackTraceElement[] st = x.getStackTrace();
    for (StackTraceElement elem : st) {
      sb.append(elem);
      sb.append(cr);
    }
    // The walk starts again at x itself, so the top throwable is printed twice: once plainly, then
    // as the first "Caused by" entry.
    while (x != null) {
      sb.append("Caused by: ");
      sb.append(x.toString());
      sb.append(cr);
      st = x.getStackTrace();
      for (StackTraceElement elem : st) {
        sb.append("     ");
        sb.append(elem);
        sb.append(cr);
      }
      sb.append(cr);
      sb.append(cr);
      x = x.getCause();
    }
    return sb.toString();
  }
}
