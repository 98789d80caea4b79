/*
 * Models an error value carrying a type tag, an optional description, at most one cause (a
 * Throwable or another Err), suppressed entries and, when the Debug feature is active, a captured
 * call trace with its own construction frames stripped. Every constructor ends in init, which may
 * capture the trace and then stores the result of Lang.applyErrMapping. Rendering goes through the
 * ErrFormatter constants: toString picks Full or Compact by the ErrLongTrace feature, and
 * toStringAsHTML uses CompactHtml. Compact and CompactHtml walk mixed Throwable and Err cause
 * chains through the static getCause, getShortMessage and getFirstTrace helpers. asException turns
 * the Err cause chain into nested ErrException objects for code that needs a throwable.
 */
package std;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Err<Type extends Object> implements Serializable {
  /**
   * Returned by getFirstTrace when an object has no trace or every frame is in an ignored package;
   * Err traces are only recorded while Debug is active, which the text points to.
   */
  private static final String MSG_NO_TRACE_AVAIL = "<no trace available, enable FeaturesLang.Debug>";

  /**
   * Each constant supplies its own format strategy; helpers declared inside a constant's body
   * serve only that constant, while getFirstTrace below is shared by all of them.
   */
  public enum ErrFormatter {
    Full() {
        @Override
        public String format(final Err<?> err) {
            final StringBuilder buf = new StringBuilder();
            buf.append(err.getClass().getName());
            buf.append('[');
            buf.append(err.mType);
            buf.append(']');
            if (err.mDescription != null) {
                buf.append(": ");
                buf.append(err.mDescription);
            }
            buf.append('\n');

            // Skipped when no trace was captured, e.g. an Err built with Debug off, so only the
            // header and the cause section appear.
            if ((err.mTrace != null) && (err.mTrace.length > 0)) {
                buf.append("\t");
                buf.append("in ");
                append(buf, err.mTrace[0]);
                buf.append('\n');

                buf.append("called by ");
                buf.append('\n');
                for (int i = 1; i < err.mTrace.length; i++) {
                    buf.append("\t");
                    append(buf, err.mTrace[i]);
                    buf.append('\n');
                }
            }

            if (err.mCauseThrowable != null) {
                printCausedBy(err.mCauseThrowable, buf);
            }
            else if (err.mCauseErr != null) {
                printCausedBy(err.mCauseErr, buf);
            }

            return buf.toString();
        }

        private None printCausedBy(final Throwable throwable, final StringBuilder buf) {
            buf.append("caused by\n");
            buf.append(getStackTrace(throwable));
            return None.NIL;
        }

        private None printCausedBy(final Err<?> causeErr, final StringBuilder buf) {
            buf.append("caused by\n");
            // The cause Err is rendered through its own toString, so it again chooses Full or
            // Compact by the ErrLongTrace feature.
            buf.append(causeErr);
            return None.NIL;
        }

        // Walks getCause links, printing each throwable's toString and every frame indented by
        // five spaces, with "Caused by:" before each link after the first; the loop ends when
        // getCause returns null.
        private String getStackTrace(final Throwable throwable) {
            // The platform line separator is used here, whereas the rest of the formatters write
            // '\n'.
            final String LS = System.getProperty("line.separator");

            if (throwable == null) {
                return "no throwable";
            }

            final StringBuilder buf = new StringBuilder("");
            boolean firstThrowable = true;
            Throwable throwableCause = throwable;
            while (throwableCause != null) {
                if (!firstThrowable) {
                    buf.append("Caused by:\n");
                }
                firstThrowable = false;
                buf.append(throwableCause.toString());
                buf.append(LS);
                for (final StackTraceElement el : throwableCause.getStackTrace()) {
                    buf.append("     ").append(el).append(LS);
                }
                buf.append(LS).append(LS);
                throwableCause = throwableCause.getCause();
            }
            return buf.toString();
        }
    },

    Compact() {
        @Override
        public String format(final Err<?> err) {
            final StringBuilder buf = new StringBuilder();
            buf.append('\n');
            printTraceBuffer(err, buf, 0);
            return buf.toString();
        }

        // Example: an Err A whose cause is an IOException B without a cause yields A's line at
        // indent 0, then two spaces, the corner and B's line, then B's frames at indent 4, because
        // only the last object of the chain reaches printDirectTrace.
        private void printTraceBuffer(final Object obj, final StringBuilder buf, final int indent) {
            final String msg = getShortMessage(obj);
            final String firstTrace = getFirstTrace(obj);
            for (int i = 0; i < indent; i++) {
                buf.append(' ');
            }

            // The corner marker is drawn only on nested lines so the root line stays flush left.
            if (indent > 0) {
                buf.append('\u2514');
            }

            buf.append(msg);
            buf.append(" @ ");
            buf.append(firstTrace);
            buf.append('\n');

            // Suppressed exceptions are listed too.
            if (obj instanceof Throwable) {
                // Throwable entries come from the JDK's getSuppressed; Err entries come from
                // mSuppressed, which can mix Throwables and Errs, which is why the recursion takes
                // an Object.
                for (final Throwable suppressed : ((Throwable) obj).getSuppressed()) {
                    for (int i = 0; i < indent + 2; i++) {
                        buf.append(' ');
                    }
                    buf.append("\u2514!suppressed:\n");
                    printTraceBuffer(suppressed, buf, indent + 4);
                }
            }
            if (obj instanceof Err<?>) {
                for (final Object suppressed : ((Err<?>) obj).mSuppressed) {
                    for (int i = 0; i < indent + 2; i++) {
                        buf.append(' ');
                    }
                    buf.append("\u2514!suppressed:\n");
                    printTraceBuffer(suppressed, buf, indent + 4);
                }
            }

            // Recursion follows one cause at a time; an object that has a cause never prints its
            // own frame list, only the first relevant frame in its summary line.
            final Object cause = getCause(obj);
            if (cause != null) {
                printTraceBuffer(cause, buf, indent + 2);
            }
            else {
                printDirectTrace(obj, buf, indent);
            }
        }

        // Lists every frame as Class.method(File:line), two spaces deeper than the summary line;
        // objects that are neither Throwable nor Err, and Errs without a trace, add nothing.
        private void printDirectTrace(final Object obj, final StringBuilder buf, final int indent)
        {
            final StackTraceElement[] trace;
            if (obj instanceof Throwable) {
                trace = ((Throwable) obj).getStackTrace();
            }
            else if (obj instanceof Err<?>) {
                trace = ((Err<?>) obj).mTrace;
            }
            else {
                trace = null;
            }

            if (trace == null) {
                return;
            }

            final int addIndent = indent + 2;
            for (final StackTraceElement el : trace) {
                for (int i = 0; i < addIndent; i++) {
                    buf.append(' ');
                }
                final String className = el.getClassName();
                final String methodName = el.getMethodName();
                final String fileName = el.getFileName();
                final int line = el.getLineNumber();
                buf.append(className);
                buf.append('.');
                buf.append(methodName);
                buf.append('(');
                buf.append(fileName);
                buf.append(':');
                buf.append(line);
                buf.append(')');
                buf.append('\n');
            }
        }
    },

    CompactHtml() {
        @Override
        public String format(final Err<?> err) {
            // Builds the same tree shape as Compact but with bold messages and &nbsp; indentation,
            // without suppressed entries, then turns every remaining '\n' into <br>.
            final StringBuilder buf = new StringBuilder();
            buf.append('\n');
            printTraceBufferAsHTML(err, buf, 0);
            // The replacement also covers the newlines written by printDirectTrace, so each frame
            // ends up on its own HTML line.
            return buf.toString().replace("\n", "<br>");
        }

        private void printTraceBufferAsHTML(final Object obj, final StringBuilder buf, final int indent) {
            final String msg = getShortMessageAsHTML(obj);
            final String firstTrace = getFirstTrace(obj);
            for (int i = 0; i < indent; i++) {
                buf.append("&nbsp;");
            }

            if (indent > 0) {
                buf.append('\u2514');
            }

            buf.append(msg);
            buf.append(" @ ");
            buf.append(firstTrace);
            buf.append("<br>");

            final Object cause = getCause(obj);
            if (cause != null) {
                printTraceBufferAsHTML(cause, buf, indent + 2);
            }
            else {
                printDirectTrace(obj, buf, indent);
            }
        }

        private void printDirectTrace(final Object obj, final StringBuilder buf, final int indent)
        {
            buf.append("<br><small>");
            final StackTraceElement[] trace;
            if (obj instanceof Throwable) {
                trace = ((Throwable) obj).getStackTrace();
            }
            else if (obj instanceof Err<?>) {
                trace = ((Err<?>) obj).mTrace;
            }
            else {
                trace = null;
            }

            if (trace == null) {
                return;
            }

            final int addIndent = indent + 2;
            for (final StackTraceElement el : trace) {
                for (int i = 0; i < addIndent; i++) {
                    buf.append(' ');
                }
                final String className = el.getClassName();
                final String methodName = el.getMethodName();
                final String fileName = el.getFileName();
                final int line = el.getLineNumber();
                buf.append(className);
                buf.append('.');
                buf.append(methodName);
                buf.append('(');
                buf.append(fileName);
                buf.append(':');
                buf.append(line);
                buf.append(')');
                buf.append('\n');
            }

            buf.append("</small>");
        }
    };

    private static String getFirstTrace(final Object obj)
    {
        final StackTraceElement[] trace;
        if (obj instanceof Throwable) {
            trace = ((Throwable) obj).getStackTrace();
        }
        else if (obj instanceof Err<?>) {
            trace = ((Err<?>) obj).mTrace;
        }
        else {
            trace = null;
        }

        if (trace == null) {
            return MSG_NO_TRACE_AVAIL;
        }

        outer:
        for (final StackTraceElement el : trace) {
            for (final String packageName : IGNORE_PACKAGES) {
                if (el.getClassName().startsWith(packageName)) {
                    // The labelled continue moves on to the next frame as soon as one prefix
                    // matches.
                    continue outer;
                }
            }

            return el.getClassName() + "." + el.getMethodName() + "(" + el.getFileName() + ":" + el.getLineNumber() + ")";
        }

        return MSG_NO_TRACE_AVAIL;
    }

    public abstract String format(final Err<?> err);
  }

  /**
   * Checked exception wrapping one Err; its message is the description followed by the type in
   * parentheses, and its stack is the Err's captured trace when one exists.
   */
  public static class ErrException extends Exception {
      private final Err<?> mErr;

      public ErrException(final Err<?> err, final int addToSkipedLines) {
          this(err, null, addToSkipedLines);
      }

      /**
       * Without an Err trace, the exception's own stack is cut to the frames from index
       * addToSkipedLines onward (trace.length - addToSkipedLines of them); if the skip count
       * reaches the stack length, the untrimmed stack stays.
       */
      public ErrException(final Err<?> err, final Throwable cause, final int addToSkipedLines) {
          super(err.getDescription() + "(" + err.getType() + ")", cause);
          mErr = err;
          if (mErr.mTrace != null) {
              setStackTrace(mErr.mTrace);
          }
          else {
              final StackTraceElement[] trace = getStackTrace();
              if (addToSkipedLines < trace.length) {
                  setStackTrace(Collections.subArray(trace, addToSkipedLines, trace.length - addToSkipedLines));
              }
          }
      }

      public Err<?> getErrCause() {
          return mErr;
      }

      @Override
      public String toString() {
          if (mErr == null) {
              return "-";
          }
          return mErr.getClass().getName() + " (" + mErr.getType() + "): " + mErr.getDescription();
      }
  }

  /**
   * Package prefixes skipped by getFirstTrace when choosing the frame shown in summary lines; the
   * trailing dot keeps a package such as "stdlib" from matching "std".
   */
  private static final String[] IGNORE_PACKAGES = {
      "std.",
      "io.",
  };

  /**
   * Null unless a trace was captured at construction; includeTraceNow refuses to set it a second
   * time.
   */
  private StackTraceElement mTrace[];
  /**
   * Starts as the shared immutable empty list and is replaced by an ArrayList on the first
   * addSuppressed call; entries are Throwables or Errs.
   */
  private List<Object> mSuppressed = java.util.Collections.emptyList();
  /**
   * Overwritten in init with the result of Lang.applyErrMapping and read back through getMapped.
   */
  private List<Err<?>> mMapped = java.util.Collections.emptyList();
  /**
   * Each constructor sets at most one of the two cause fields, so code that checks one before the
   * other still sees a single cause.
   */
  private final Throwable mCauseThrowable;
  private final Err<?> mCauseErr;
  private final String mDescription;
  private final Type mType;

  public Err(final Type type, final String description) {
      this(type, description, true);
  }

  /**
   * Passing includeTrace false skips trace capture even while Debug is active, leaving mTrace null
   * so the formatters show messages without frames.
   */
  public Err(final Type type, final String description, final boolean includeTrace) {
      mDescription = description;
      mCauseThrowable = null;
      mCauseErr = null;
      mType = type;
      init(includeTrace);
  }

  public Err(final Type type) {
      mDescription = null;
      mCauseThrowable = null;
      mCauseErr = null;
      mType = type;
      init(true);
  }

  public Err(final Type type, final Throwable cause) {
      mDescription = null;
      mCauseThrowable = cause;
      mCauseErr = null;
      mType = type;
      init(true);
  }

  public Err(final Type type, final String description, final Throwable cause) {
      mDescription = description;
      mCauseThrowable = cause;
      mCauseErr = null;
      mType = type;
      init(true);
  }

  public Err(final Type type, final Err<?> cause) {
      mDescription = null;
      mCauseThrowable = null;
      mCauseErr = cause;
      mType = type;
      init(true);
  }

  public Err(final Type type, final String description, final Err<?> causeErr) {
      mDescription = description;
      mCauseThrowable = null;
      mCauseErr = causeErr;
      mType = type;
      init(true);
  }

  @Proposal
  public List<Err<?>> getMapped() {
      return mMapped;
  }

  /**
   * Called after every final field is assigned, so Lang.applyErrMapping receives an Err whose
   * type, description and cause are already set.
   */
  private void init(final boolean includeTrace) {
      if (includeTrace && Features.isActive(FeaturesLang.Debug)) {
          includeTraceNow();
      }
      mMapped = Lang.applyErrMapping(this);
  }

  /**
   * Throws Panic if a trace already exists; init calls it at most once per object.
   */
  private Err<Type> includeTraceNow() {
      if (mTrace != null) {
          throw new Panic("alreaday included a trace");
      }

      // The raw stack includes the frames of this capture and of the constructor chain, which
      // prettify removes.
      final StackTraceElement[] unformattedTrace = Thread.currentThread().getStackTrace();
      mTrace = prettify(unformattedTrace);

      return this;
  }

  /**
   * Drops the leading run of frames from the stack capture, Err constructors, init or any class
   * assignable to Err, then keeps every later frame, even Err ones. Example: Thread.getStackTrace,
   * Err.includeTraceNow, Err.init, Err.<init>, MyErr.<init>, App.run, Main.main becomes App.run,
   * Main.main when MyErr extends Err.
   */
  private StackTraceElement[] prettify(final StackTraceElement[] unformattedTrace)
  {
      final List<StackTraceElement> trace = new ArrayList<>(unformattedTrace.length);
      boolean startLinesProcessed = false;

      // leading frames of the trace machinery and Err constructors are skipped
      outer:
      for (final StackTraceElement el : unformattedTrace) {
          if (!startLinesProcessed) {
              // Matching is on "Class.method"; "<init>" is the JVM name for constructors, so
              // chained Err constructors are caught here.
              switch (el.getClassName() + "." + el.getMethodName()) {
                  case "java.lang.Thread.getStackTrace":
                  case "dalvik.system.VMStack.getThreadStackTrace":
                  case "std.Err.includeTraceNow":
                  case "std.Err.init":
                  case "std.Err.<init>":
                      continue outer;
                  default:
                      try {
                          // Loading the frame's class lets a subclass constructor, which carries
                          // the subclass name, be recognised as part of Err construction; a class
                          // that cannot be loaded ends in Panic.
                          if (Err.class.isAssignableFrom(Class.forName(el.getClassName()))) {
                              continue outer;
                          }
                      } catch (final ClassNotFoundException e) {
                          throw new Panic(e);
                      }
              }
          }
          // Once set, the switch is bypassed for the rest of the trace.
          startLinesProcessed = true;

          trace.add(el);
      }

      return trace.toArray(new StackTraceElement[trace.size()]);
  }

  @Deprecated
  public static <E extends Enum> Err<E> fromEnum(final E enume) {
      return fromEnum(enume, null);
  }

  @Deprecated
  public static <E extends Enum> Err<E> fromEnum(final E enume, final Throwable cause) {
      // A null cause selects the causeless constructor, so fromEnum(e) and fromEnum(e, null) build
      // the same kind of Err.
      if (cause != null) {
          return new Err<E>(enume, cause);
      }
      else {
          return new Err<E>(enume);
      }
  }

  public final Optional<String> getDescription() {
      return Optional.some(mDescription);
  }

  /**
   * Exactly one callback runs: the Throwable cause is checked first, then the Err cause, and
   * onNone receives None.NIL when neither is set.
   */
  @Deprecated
  public final <Res extends Object> Res matchCause(final Function<Res, Throwable> onThrowable,
                                                   final Function<Res, Err<?>> onErr,
                                                   final Function<Res, None> onNone) {
      if (mCauseThrowable != null) {
          return onThrowable.apply(mCauseThrowable);
      }
      else if (mCauseErr != null) {
          return onErr.apply(mCauseErr);
      }
      else {
          return onNone.apply(None.NIL);
      }
  }

  /**
   * Synchronized on this so two callers cannot both swap the list or add to the ArrayList at the
   * same moment; the isEmpty check replaces the immutable empty list, which rejects add, with a
   * mutable one on first use.
   */
  public void addSuppressed(final Throwable e) {
      synchronized (this) {
          if (mSuppressed.isEmpty()) {
              mSuppressed = new ArrayList<>();
          }
          mSuppressed.add(e);
      }
  }

  /**
   * Same lazy list swap as the Throwable overload; both share mSuppressed, which Compact renders
   * in insertion order.
   */
  public void addSuppressed(final Err<?> e) {
      synchronized (this) {
          if (mSuppressed.isEmpty()) {
              mSuppressed = new ArrayList<>();
          }
          mSuppressed.add(e);
      }
  }

  public Optional<Err<?>> getCauseErr() {
    return Optional.some(mCauseErr);
  }

  public Optional<Throwable> getCauseThrowable() {
    return Optional.some(mCauseThrowable);
  }

  /**
   * Builds a new ErrException chain on each call.
   */
  public final std.Err.ErrException asException() {
      return buildExceptionHierarchy(this);
  }

  public void print() {
      Lang.println(toString());
  }

  /**
   * Recurses down the Err cause chain, so the innermost Err becomes the deepest exception and
   * carries the Throwable cause, or null. Example: A caused by Err B caused by IOException C gives
   * ErrException(A) caused by ErrException(B) caused by C.
   */
  private ErrException buildExceptionHierarchy(final Err<?> err) {
      if (err.mCauseErr != null) {
          return new ErrException(err, buildExceptionHierarchy(err.mCauseErr), 2);
      }
      else {
          return new ErrException(err, err.mCauseThrowable, 2);
      }
  }

  /**
   * Same dispatch as matchCause, but the Throwable callback may throw E, which propagates
   * unchanged.
   */
  @Deprecated
  public final <Res extends Object, E extends Throwable> Res matchCauseOrThrow(final ExceptionalFunction<Res, Throwable, E> onThrowable,
                                                   final Function<Res, Err<?>> onErr,
                                                   final Function<Res, None> onNone) throws E {
      if (mCauseThrowable != null) {
          return onThrowable.apply(mCauseThrowable);
      }
      else if (mCauseErr != null) {
          return onErr.apply(mCauseErr);
      }
      else {
          return onNone.apply(None.NIL);
      }
  }

  /**
   * Two-way variant: an Err cause is not told apart, so it reaches onNone just like a missing
   * cause.
   */
  @Deprecated
  public final <Res extends Object, E extends Throwable> Res matchCauseOrThrow(final ExceptionalFunction<Res, Throwable, E> onThrowable,
                                                   final ExceptionalFunction<Res, None, E> onNone) throws E {
      if (mCauseThrowable != null) {
          return onThrowable.apply(mCauseThrowable);
      }
      else {
          return onNone.apply(None.NIL);
      }
  }

  @Override
  public String toString() {
      // ErrLongTrace chooses the multi-line Full layout; otherwise the indented Compact tree is
      // used.
      if (Features.isActive(FeaturesLang.ErrLongTrace)) {
          return ErrFormatter.Full.format(this);
      }
      else {
          return ErrFormatter.Compact.format(this);
      }
  }

  public String toStringAsHTML() {
      return ErrFormatter.CompactHtml.format(this);
  }

  /**
   * Prefers the Err cause over the Throwable cause; null means this Err has no cause.
   */
  @Nullable
  private Object getInternalCause()
  {
      if (mCauseErr != null) {
          return mCauseErr;
      }
      else if (mCauseThrowable != null) {
          return mCauseThrowable;
      }
      return null;
  }

  /**
   * Uniform cause lookup for the formatters' mixed Throwable and Err chains; any other type has no
   * cause.
   */
  @Nullable
  private static Object getCause(final Object obj)
  {
      if (obj instanceof Throwable) {
          return ((Throwable) obj).getCause();
      }
      else if (obj instanceof Err<?>) {
          return ((Err<?>) obj).getInternalCause();
      }
      return null;
  }

  /**
   * Summary text for one tree line: Throwable.toString, or for an Err its class name, the type in
   * brackets and the quoted description. Example: an Err of type NotFound with description "x"
   * gives "std.Err[NotFound]: 'x'".
   */
  private static String getShortMessage(final Object obj)
  {
      if (obj == null) {
          return "";
      }
      if (obj instanceof Throwable) {
          return obj.toString();
      }
      else if (obj instanceof Err<?>) {
          final Err<?> err = (Err<?>) obj;
          final StringBuilder buf = new StringBuilder();
          buf.append(err.getClass().getName());
          buf.append('[');
          buf.append(err.mType);
          buf.append(']');
          if (err.mDescription != null) {
              buf.append(": '");
              buf.append(err.mDescription);
              buf.append("'");
          }
          return buf.toString();
      }
      return obj.toString();
  }

    /**
     * HTML variant: a Throwable shows its class name plus its localized message in bold, or only
     * the class name when that message is null; Err descriptions are bold as well.
     */
    private static String getShortMessageAsHTML(final Object obj) {
        if (obj == null) {
          return "";
        }
        if (obj instanceof Throwable) {
          final Throwable throwable = (Throwable) obj;
          final String msg = throwable.getLocalizedMessage();
          final String throwableName = throwable.getClass().getName();
          if (msg == null) {
              return throwableName;
          }
          else {
              return throwableName + ": '<b>" + msg + "</b>'";
          }
        }
        else if (obj instanceof Err<?>) {
          final Err<?> err = (Err<?>) obj;
          final StringBuilder buf = new StringBuilder();
          buf.append(err.getClass().getName());
          buf.append('[');
          buf.append(err.mType);
          buf.append(']');
          if (err.mDescription != null) {
              buf.append(": '<b>");
              buf.append(err.mDescription);
              buf.append("</b>'");
          }
          return buf.toString();
        }

        return obj.toString();
    }

    /**
     * Writes the frame as Class.method(File:line); a null file name is appended as "null".
     */
    @SuppressWarnings("boxing")
  private static void append(final StringBuilder buf, final StackTraceElement element) {
      final String className = element.getClassName();
      final String methodName = element.getMethodName();
      final String fileName = element.getFileName();
      final Integer line = element.getLineNumber();
      buf.append(className).append('.').append(methodName).append('(').append(fileName).append(':').append(line).append(')');
  }


    public Type getType() {
        return mType;
    }
}
