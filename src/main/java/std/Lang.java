/*
 * Static helpers gathered in one uninstantiable class: background task creation, a global list of
 * error mappings, type-based matching over plain objects and over chains of exceptions and Err
 * values, brace-placeholder formatting and printing through a replaceable facade, per-thread
 * reusable hash calculators, and big- and little-endian conversion between primitives and byte
 * arrays. The matchers are small lambdas built by the is, isInterrupt and unmatched factories and
 * passed to match or matchTrace, which stop at the first non-null result. Printing goes through
 * println, which adds optional call-origin text and then hands the line to the current
 * PrintFacade; the default console printer expands placeholders with format.
 */
package std;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import std.Err.ErrException;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Scope;
import std.concurrent.Task;

@SuppressWarnings({"unchecked","rawtypes", "WeakerAccess"})
public class Lang extends LangCasts {

    // When true, getHashCalculator returns one reused MD5 calculator per thread instead of a new
    // one on each call.
    private static boolean OPTION_HASH_USE_THREAD_LOCAL = true;

    // Read once at class load and written after every ConsolePrinter.println line.
    private static final String LINE_SEP = System.getProperty("line.separator");

    // Holds each thread's reusable calculator; it is created lazily by getHashCalculator on a
    // thread's first call.
    private static final ThreadLocal<DefaultHashCalculator> sHashProvider = new ThreadLocal<>();
    // A synchronized list, so addErrMapping can run from several threads; mappings are consulted
    // in the order they were added.
    private static List<ErrMapping> sErrMappings = Collections.synchronizedList(new ArrayList<>());

    // Shared by all threads; println and print always go through whichever facade was set last.
    private static PrintFacade sPrintFace = new ConsolePrinter();

    // Replaces the output target for all later println and print calls made through Lang.
    public static void setPrintFacade(PrintFacade printFacade) {
        sPrintFace = printFacade;
    }

    // Throwing here, rather than relying only on the private modifier, also stops instantiation
    // through reflection.
    private Lang() {
        throw new InternalError();
    }

    // The double cast through raw Callable widens the wildcard error type to Err<?> so Task.create
    // accepts it; the callable runs on the executor returned by Exec.inBackground().
    public static <Value> Task<Value> async(Callable<Result<Value, ? extends Err<?>>> callable) {
        return Task.create(Exec.inBackground(), (Callable<Result<Value, Err<?>>>) (Callable)callable);
    }

    // Same as async, but the task is registered in the given scope with the
    // Exec.WhenOutOfScope.Discard policy.
    public static <Value> Task<Value> asyncIn(Scope scope, Callable<Result<Value, ? extends Err<?>>> callable) {
        return Task.createIn(scope, Exec.WhenOutOfScope.Discard, Exec.inBackground(), (Callable<Result<Value, Err<?>>>) (Callable)callable);
    }

    @Proposal
    public static void addErrMapping(ErrMapping errMapping) {
        sErrMappings.add(errMapping);
    }

    // Returns a new list with one entry per mapping that returned a non-null Err, in registration
    // order; an empty list means no mapping applied.
    public static List<Err<?>> applyErrMapping(Err<?> err) {
        List<Err<?>> errs = new ArrayList<>();
        for (ErrMapping errMapping : sErrMappings) {
            Err<?> e = errMapping.map(err);
            if (e != null)
                errs.add(e);
        }
        return errs;
    }

    // A matcher signals "no match" by returning null, so a handler that itself returns null is
    // treated as not matching.
    public interface TypeMatcher<R> {
        R apply(Object arg);
    }

    public interface ElseMatcher<R> {
        R apply(Object arg);
    }

    /**
     * Match sequence of types over an object. First matched type handler will be called and its return value returned.
     * When no match, else case will be called and its return value returned. A null object is passed to the else case
     * as None.NIL.
     */
    @SafeVarargs
    public static <R> R match(Object obj, ElseMatcher<R> elseMatcher, TypeMatcher<R>... matchers) {

        // A null object never reaches the type matchers; only the else case sees it, as None.NIL.
        if (obj == null)
            return elseMatcher.apply(None.NIL);

        // Matchers run in array order and the first non-null result wins; for example with
        // is(String.class, ...) before is(Object.class, ...), a String input is handled only by
        // the first.
        for (TypeMatcher<R> matcher : matchers) {
            R result = matcher.apply(obj);
            if (result != null)
                return result;
        }

        return elseMatcher.apply(obj);
    }


    /**
     * Find if an exception is present in a stack trace using cause and suppressed fields. Any mapping (using is(...))
     * of any of throwables in a stack trace will be tested by a TypeMatcher, order depends on previous matchers coded.
     * If discovered, Err causes are taken into account too.
     */
    @SafeVarargs
    @Deprecated
    public static <R> R matchTrace(Throwable inspectedException, ElseMatcher<R> elseMatcher, TypeMatcher<R>... typeMatchers) {
        // The internal search returns null when nothing matched, and only then is the else case
        // called, with the original exception rather than the cause that was last inspected.
        R result = internalMatchTrace(inspectedException, elseMatcher, typeMatchers);
        return result == null ? elseMatcher.apply(inspectedException) : result;
    }

    @SafeVarargs
    @Deprecated
    public static <R> R matchTrace(Err<?> inspectedErr, ElseMatcher<R> elseMatcher, TypeMatcher<R>... typeMatchers) {
        // Same contract as the Throwable overload: null from the chain walk means the else case
        // gets the original Err.
        R r = internalMatchTraceErr(inspectedErr, elseMatcher, typeMatchers);
        return r == null ? elseMatcher.apply(inspectedErr) : r;
    }

    // Returns the first non-null matcher result found along the Err chain, or null; a null Err
    // yields the else-case result directly, which then ends the outer search.
    private static <R> R internalMatchTraceErr(Err<?> inspectedErr, ElseMatcher<R> elseMatcher, TypeMatcher<R>... typeMatchers) {
        if (inspectedErr == null)
            return elseMatcher.apply(None.NIL);

        // The Err itself is tested first, so a matcher for the outer error wins over any match
        // deeper in the chain.
        for (TypeMatcher<R> errMatcher : typeMatchers) {
            R r = errMatcher.apply(inspectedErr);

            if (r != null)
                return r;
        }

        // Prior to checking trains, check mapped errs
        for (Err<?> err : inspectedErr.getMapped()) {
            for (TypeMatcher<R> typeMatcher : typeMatchers) {
                R r = typeMatcher.apply(err);

                if (r != null)
                    return r;
            }
        }


        // An Err with neither a cause Err nor a cause Throwable ends this branch of the walk;
        // get(null) returns null when the option is empty.
        if (inspectedErr.getCauseErr().get(null) == null && inspectedErr.getCauseThrowable().get(null) == null) {
            for (TypeMatcher<R> matcher : typeMatchers) {
                R result = matcher.apply(inspectedErr);
                if (result != null)
                    return result;
            }

            return null; // no more trains, no cures worked, terminating
        }

        // A Throwable cause takes precedence; when one is present, any cause Err on the same Err
        // is not visited.
        if (inspectedErr.getCauseThrowable().isPresent())
            return internalMatchTrace(inspectedErr.getCauseThrowable().get(), elseMatcher, typeMatchers);

        // Recurses into the cause Err; if nothing deeper matched, the matchers are run once more
        // against this Err before giving up.
        R result = internalMatchTraceErr(inspectedErr.getCauseErr().get(), elseMatcher, typeMatchers);
        if (result != null)
            return result;

        for (TypeMatcher<R> matcher : typeMatchers) {
            R r = matcher.apply(inspectedErr);
            if (r != null)
                return r;
        }

        return null;
    }

    // Walks a Throwable chain: for each link it tests the exception and then its suppressed
    // exceptions, switches to the Err walk on an ErrException that carries an Err, and otherwise
    // follows getCause until a link has no cause.
    private static <R> R internalMatchTrace(Throwable inspectedException, ElseMatcher<R> elseMatcher, TypeMatcher<R>... typeMatchers) {
        if (inspectedException == null)
            return elseMatcher.apply(None.NIL);

        // A leaf exception, with no cause, is tested on its own and then through its suppressed
        // list, and the walk ends there.
        if (inspectedException.getCause() == null) {
            for (TypeMatcher<R> errMatcher : typeMatchers) {
                R r = errMatcher.apply(inspectedException);

                if (r != null)
                    return r;
            }

            // Prior to checking trains, check suppressed exceptions
            for (TypeMatcher<R> typeMatcher : typeMatchers) {
                // Here each matcher is tried against every suppressed exception before the next
                // matcher is tried, so matcher order outranks suppressed-exception order.
                for (Throwable throwable : inspectedException.getSuppressed()) {
                    R r = typeMatcher.apply(throwable);
                    if (r != null)
                        return r;
                }
            }
            return null; // no more trains, no cures worked, terminating
        }

        for (TypeMatcher<R> errMatcher : typeMatchers) {
            R r = errMatcher.apply(inspectedException);

            if (r != null)
                return r;
        }

        // Prior to checking trains, check suppressed exceptions
        for (TypeMatcher<R> typeMatcher : typeMatchers) {
            for (Throwable throwable : inspectedException.getSuppressed()) {
                R r = typeMatcher.apply(throwable);
                if (r != null)
                    return r;
            }
        }


        // An ErrException hands the rest of the walk to the Err chain, and its Throwable cause is
        // not followed here.
        if (inspectedException instanceof ErrException) {
            Err err = ((ErrException) inspectedException).getErrCause();

            // When we have mapped Err, serve this onwards here. If new Err is discovered, we stop inside Err handling mechanics.
            // Prior heading to ordinary exception handling, test if there is causal Err.
            // NOTE: if the Err's chain continue with normal throwables, we call internal matcher on existing exception.
            if (err != null) {
                return internalMatchTraceErr(err, elseMatcher, typeMatchers);
            }
        }

        // Always true at this point, since causeless exceptions returned earlier.
        if (inspectedException.getCause() != null) {
            return internalMatchTrace(inspectedException.getCause(), elseMatcher, typeMatchers);
        }

        return null;
    }


    // When inType is an Err type and the argument is an ErrException, the wrapped Err is tested
    // instead, so is(SomeErr.class, ...) also matches a thrown ErrException carrying that Err.
    public static <R,T> TypeMatcher<R> is(Class<T> inType, Function<R,T> handler) {
        return (arg) -> {
            if (arg == null)
                return null;

            if (Err.class.isAssignableFrom(inType)) {
                if (arg instanceof ErrException)
                    arg = ((ErrException) arg).getErrCause();
            }

            // Matches the exact class or any subclass, because isAssignableFrom is checked against
            // the runtime class of the argument.
            if (inType.isAssignableFrom(arg.getClass())) {
                T castedArg = (T) arg;
                return handler.apply(castedArg);
            }

            return null;
        };
    }

    // Matches only when the unwrapped value is of errType and its getType() is the same enum
    // constant as errkind; the same class with another kind returns null, so later matchers still
    // get their turn.
    public static <R,E extends Err<En>,En extends Enum<En>> TypeMatcher<R> is(Class<E> errType, En errkind, Function<R,E> handler) {
        return (arg) -> {
            if (arg instanceof ErrException) {
                arg = ((ErrException) arg).getErrCause();
            }

            if (errType.isAssignableFrom(arg.getClass())) {
                Err err = (Err)arg;
                if (err.getType() != errkind)
                    return null;

                E casted = ((E) err);
                return handler.apply(casted);
            }

            return null;
        };
    }

    // Combines four checks in order: an AsyncErr of kind Interrupted, an AsyncErr of kind Ignored,
    // an InterruptedException, and a CancellationException; all of them call the same handler.
    public static <R> TypeMatcher<R> isInterrupt(Function<R,Object> onInterrupt) {
        return (arg) -> {
            R result = is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, (err) -> onInterrupt.apply(err)).apply(arg);
            if (result != null)
                return result;

            result = is(AsyncErr.class, AsyncErr.AsyncErrType.Ignored, (err) -> onInterrupt.apply(err)).apply(arg);
            if (result != null)
                return result;

            result = is(InterruptedException.class, (err) -> onInterrupt.apply(err)).apply(arg);
            if (result != null)
                return result;

            result = is(CancellationException.class, (err) -> onInterrupt.apply(err)).apply(arg);
            if (result != null)
                return result;

            return null;
        };
    }

    // Lets a caller match a class that may be absent at runtime: the name is resolved with
    // Class.forName on every call, and when it cannot be loaded the matcher simply reports no
    // match.
    public static <R,T> TypeMatcher<R> is(String className, Function<R,T> handler) {
        return (arg) -> {
            if (arg == null)
                return null;

            Class cls;
            try {
                cls = Class.forName(className);
            } catch (ClassNotFoundException e) {
                return null;
            }

            if (cls.isAssignableFrom(arg.getClass())) {
                T castedArg = (T) arg;
                return handler.apply(castedArg);
            }

            return null;
        };
    }

    // Wraps a handler as the fallback case and passes None.NIL in place of a null argument.
    public static <R> ElseMatcher<R> unmatched(Function<R,Object> handler) {
        return (arg) -> {
            if (arg == null)
                return handler.apply(None.NIL);

            return handler.apply(arg);
        };
    }

    // Always returns None.NIL, which is non-null, so a match or matchTrace call using this
    // fallback never returns null.
    public static ElseMatcher<None> unmatched_(Procedure<Object> handler) {
        return (arg) -> {
            if (arg == null)
                handler.apply(None.NIL);
            else
                handler.apply(arg);

            return None.NIL;
        };
    }

    // The Procedure variant signals a match by returning None.NIL, because the handler has no
    // return value to tell the caller it ran.
    public static <T> TypeMatcher<None> is_(Class<T> inType, Procedure<T> handler) {
        return (arg) -> {
            if (arg == null)
                return null;

            if (inType.isAssignableFrom(arg.getClass())) {
                T castedArg = (T) arg;
                handler.apply(castedArg);
                return None.NIL;
            }

            return null;
        };
    }


    // Objects that do not implement Destroyable, including null, are ignored.
    public static void destroy(Object obj) {
        if (obj instanceof Destroyable) {
            ((Destroyable) obj).destroy();
        }
    }


    // The generic cast is unchecked and disappears after erasure, so the original Throwable is
    // rethrown unchanged; because T can be inferred as an unchecked type, callers need not declare
    // checked exceptions.
    public static <T extends Throwable> void throwUncheckedException(Throwable arg) throws T{
        throw (T) arg;
    }


    // Index 4 is the frame of the code that called println or formatDebug, assuming index 0 holds
    // getStackTrace itself, then getPrintCallOrigin, applyLangFeatures and println or formatDebug.
    private static String getPrintCallOrigin() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        return String.format("(%s:%s)", trace[4].getFileName(), trace[4].getLineNumber());
    }

    // Replaces each "{}" with the next argument; a brace that is last or is not followed by "}" is
    // copied as is, and extra arguments are ignored; for example format("a{}b{}c{}", 1, null)
    // gives "a1bnullc", the third placeholder being dropped because only two arguments exist.
    public static String format(String what, Object... with) {
        StringBuilder builder = new StringBuilder();

        int nextIndex = -1;
        for (int i = 0; i < what.length(); i++) {
            char actual = what.charAt(i);

            if (actual != '{') {
                builder.append(actual);
                continue;
            }

            if (i >= what.length() - 1) {
                builder.append(actual);
                continue;
            }

            if (what.charAt(i+1) != '}') {
                builder.append(actual);
                continue;
            }

            // nextIndex starts at -1, so the first placeholder reads with[0].
            nextIndex += 1;

            if (nextIndex >= with.length) {
                i += 1; // placeholder without argument is dropped
                continue; // jumps to next i
            }

            if (with[nextIndex] == null)
                builder.append("null");
            else
                builder.append(with[nextIndex]);

            // Skips the closing brace that has just been consumed together with the opening one.
            i += 1; // we skip next char
        }

        return builder.toString();
    }

    /**
     * Applies feature printing (if active) and then applies string format replacement
     * (using {}).
     */
    public static String formatDebug(String format, Object... with) {
        // Feature text is added to the pattern before expansion, so any "{}" inside that text
        // would take an argument too.
        return format(Lang.applyLangFeatures(format), with);
    }

    /**
     * Prints using the current print facade. Any occurence of {} in string is replaced by next parameter
     * encountered. If object is complex, its toString() method is used.
     */
    public static void println(String line, Object... args) {
        // Unlike print, this method adds the call-origin text when that feature is active.
        sPrintFace.println(applyLangFeatures(line), args);
    }

    public static void print(String text, Object... args) {
        sPrintFace.print(text, args);
    }

    /**
     * Applies feature set on given string.
     *
     * @param text Text to apply features on.
     */
    private static String applyLangFeatures(String text) {
        // Test curent features
        if (FeaturesLang.LogPrintCallOrigin.isActive())
            text = text + "\t\t <---" + getPrintCallOrigin() + " [" + Thread.currentThread().getName() + "]";

        // When LogPrintCallOrigin is inactive the text comes back unchanged.
        return text;
    }

    /**
     * Calculate hash of a Hashable using default hash calculator. Null gives hash of empty input.
     */
    public static String getHash(Hashable hashable) {
        // The calculator is already reset, so a null hashable yields the digest of no input at
        // all.
        HashCalculator hasher = getHashCalculator();
        if (hashable != null)
            hashable.hash(hasher);
        return hasher.getHash();
    }

    /**
     * Provides default hash function.
     */
    public static HashCalculator getHashCalculator() {
        // With thread-local use switched off, every call builds a fresh MD5 calculator.
        if (!OPTION_HASH_USE_THREAD_LOCAL)
            return new DefaultHashCalculator(HashCalculator.HashAlgorithm.MD5);

        // Reusing one instance per thread means a caller must finish with a calculator before
        // calling getHashCalculator again on that thread, because the reset below clears state the
        // earlier caller may still need.
        DefaultHashCalculator hasher = sHashProvider.get();
        if (hasher == null) {
            hasher = new DefaultHashCalculator(HashCalculator.HashAlgorithm.MD5);
            sHashProvider.set(hasher);
        }
        hasher.reset();
        return hasher;
    }

    // Always returns a new instance, never the thread-local one, so its state is not shared with
    // getHash.
    public static HashCalculator getHashCalculator(HashCalculator.HashAlgorithm algorithm) {
        return new DefaultHashCalculator(algorithm);
    }


    // Returns the real elapsed milliseconds; an interrupt ends the sleep early and is not
    // rethrown, so the result can be smaller than requested.
    public static long sleep(long time, TimeUnit timeUnit) {
        long strt = System.currentTimeMillis();
        try {
            Thread.sleep(timeUnit.toMillis(time));
        } catch (InterruptedException ignored) { }

        return System.currentTimeMillis() - strt;
    }

    // Prints the tag and the trace as two lines through println, so call-origin text, when active,
    // is added to both.
    public static void printCallStack(String tag) {
        println(tag);
        println(traceToString(Thread.currentThread().getStackTrace()));
    }

    @SuppressWarnings("Convert2streamapi")
    public static String getCallStack() {
        return traceToString(Thread.currentThread().getStackTrace());
    }

    // The loop starts at index 3, so array entries 0 to 2 are not included; each remaining frame
    // is written as a tab, then Class.method(File:line), then a newline.
    private static String traceToString(StackTraceElement[] newTrace) {
        StringBuilder builder = new StringBuilder();

        for (int j=3; j < newTrace.length; ++j) {
            StackTraceElement trace = newTrace[j];
            builder.append("\t");

            append(builder, trace);
            builder.append('\n');
        }

        return builder.toString();
    }

    private static void append(StringBuilder builder, StackTraceElement trace) {
        builder.append(trace.getClassName());
        builder.append('.');
        builder.append(trace.getMethodName());
        builder.append('(');
        builder.append(trace.getFileName());
        builder.append(':');
        builder.append(trace.getLineNumber());
        builder.append(')');
    }







    // Null-safe: two nulls are equal, and a null never equals a non-null value.
    public static boolean equals(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }




    // Defaults to big-endian; the eight bytes go to dst[dstOffset] through dst[dstOffset + 7].
    public static void getBytes(long val, byte[] dst, int dstOffset) {
        Lang.getBytesBE(val, dst, dstOffset);
    }

    public static byte[] getBytes(long val) {
        byte[] arr = new byte[8];
        Lang.getBytesBE(val, arr, 0);
        return arr;
    }

    // Most significant byte first; for example 0x0102030405060708L writes 01 02 03 04 05 06 07 08.
    public static void getBytesBE(long val, byte[] dst, int i) {
        dst[0 + i] = (byte)(val >>> 56);
        dst[1 + i] = (byte)(val >>> 48);
        dst[2 + i] = (byte)(val >>> 40);
        dst[3 + i] = (byte)(val >>> 32);
        dst[4 + i] = (byte)(val >>> 24);
        dst[5 + i] = (byte)(val >>> 16);
        dst[6 + i] = (byte)(val >>>  8);
        dst[7 + i] = (byte)(val >>>  0);
    }

    // Always writes dst[0..7] with the least significant byte first, and takes no offset.
    public static void getBytesLE(long val, byte[] dst) {
        dst[7] = (byte)(val >>> 56);
        dst[6] = (byte)(val >>> 48);
        dst[5] = (byte)(val >>> 40);
        dst[4] = (byte)(val >>> 32);
        dst[3] = (byte)(val >>> 24);
        dst[2] = (byte)(val >>> 16);
        dst[1] = (byte)(val >>>  8);
        dst[0] = (byte)(val >>>  0);
    }


    // Reads the first eight bytes as big-endian.
    public static long getLong(byte[] bytes) {
        return Lang.getLongBE(bytes, 0);
    }

    // Passes the bytes reversed to getLong, whose first parameter becomes the top byte, so
    // bytes[offset + 7] ends up most significant.
    public static long getLongLE(byte[] bytes, int offset) {
        return getLong(
                bytes[offset + 7],
                bytes[offset + 6],
                bytes[offset + 5],
                bytes[offset + 4],
                bytes[offset + 3],
                bytes[offset + 2],
                bytes[offset + 1],
                bytes[offset + 0]
        );
    }

    public static long getLongBE(byte[] bytes, int offset) {
        return getLong(
                bytes[offset + 0],
                bytes[offset + 1],
                bytes[offset + 2],
                bytes[offset + 3],
                bytes[offset + 4],
                bytes[offset + 5],
                bytes[offset + 6],
                bytes[offset + 7]
        );
    }


    // Big-endian by default, like the long overload, writing four bytes starting at i.
    public static void getBytes(int val, byte[] dst, int i) {
        Lang.getBytesBE(val, dst, i);
    }

    public static byte[] getBytes(int val) {
        byte[] arr = new byte[4];
        Lang.getBytesBE(val, arr, 0);
        return arr;
    }

    public static void getBytesBE(int val, byte[] dst, int i) {
        dst[0 + i] = (byte)(val >>> 24);
        dst[1 + i] = (byte)(val >>> 16);
        dst[2 + i] = (byte)(val >>>  8);
        dst[3 + i] = (byte)(val >>>  0);
    }

    // Writes dst[0..3] least significant first; for example 0x01020304 gives 04 03 02 01.
    public static void getBytesLE(int val, byte[] dst) {
        dst[3] = (byte)(val >>> 24);
        dst[2] = (byte)(val >>> 16);
        dst[1] = (byte)(val >>>  8);
        dst[0] = (byte)(val >>>  0);
    }


    public static int getInt(byte[] bytes) {
        return Lang.getIntBE(bytes, 0);
    }

    // Reads bytes[offset .. offset + 3] with offset + 3 as the high byte.
    public static int getIntLE(byte[] bytes, int offset) {
        return getInt(
                bytes[offset + 3],
                bytes[offset + 2],
                bytes[offset + 1],
                bytes[offset + 0]
        );
    }

    public static int getIntBE(byte[] bytes, int offset) {
        return getInt(
                bytes[offset + 0],
                bytes[offset + 1],
                bytes[offset + 2],
                bytes[offset + 3]
        );
    }


    // The short overloads follow the same pattern with two bytes.
    public static void getBytes(short val, byte[] dst, int i) {
        Lang.getBytesBE(val, dst, i);
    }

    public static byte[] getBytes(short val) {
        byte[] arr = new byte[2];
        Lang.getBytesBE(val, arr, 0);
        return arr;
    }

    // The >>> shift acts on the value widened to int, and the (byte) cast keeps only the low eight
    // bits, so sign extension does not matter.
    public static void getBytesBE(short val, byte[] dst, int i) {
        dst[0 + i] = (byte)(val >>> 8);
        dst[1 + i] = (byte)(val >>> 0);
    }

    public static void getBytesLE(short val, byte[] dst) {
        dst[1] = (byte)(val >>> 8);
        dst[0] = (byte)(val >>> 0);
    }


    public static short getShort(byte[] bytes) {
        return Lang.getShortBE(bytes, 0);
    }

    public static short getShortLE(byte[] bytes, int offset) {
        return getShort(
                bytes[offset + 1],
                bytes[offset + 0]
        );
    }

    public static short getShortBE(byte[] bytes, int offset) {
        return getShort(
                bytes[offset + 0],
                bytes[offset + 1]
        );
    }


    // The value is chosen by array length: 8, 4 and 2 bytes are read big-endian and widened with
    // sign, so {FF,FF,FF,FF} gives -1; any other length reads only the first byte, unsigned, so
    // {FF,00,00} gives 255.
    public static long getLongVar(byte[] bytes) {
        if (bytes.length == 8)
            return getLong(bytes);
        if (bytes.length == 4)
            return getInt(bytes);
        if (bytes.length == 2)
            return getShort(bytes);

        return bytes[0] & 0xff;
    }


    // Each byte is masked with 0xff before shifting, so a negative byte adds only its own eight
    // bits instead of setting all the higher bits through sign extension.
    static int getInt(
            byte b3,
            byte b2,
            byte b1,
            byte b0) {
        int n = 0;
        n |= (b3 & 0xff) << 24;
        n |= (b2 & 0xff) << 16;
        n |= (b1 & 0xff) <<  8;
        n |= (b0 & 0xff) <<  0;
        return n;
    }

    static short getShort(
            byte b1,
            byte b0) {
        // The compound |= narrows the int result back to short, so a top byte of 0x80 or above
        // gives a negative short.
        short n = 0;
        n |= (b1 & 0xff) <<  8;
        n |= (b0 & 0xff) <<  0;
        return n;
    }

    static long getLong(
            byte b7,
            byte b6,
            byte b5,
            byte b4,
            byte b3,
            byte b2,
            byte b1,
            byte b0) {
        // The mask is 0xffL, so the shift runs in long arithmetic; with an int mask, shifts of 32
        // and more would use only the low five bits of the shift count.
        long n = 0;
        n |= (b7 & 0xffL) << 56;
        n |= (b6 & 0xffL) << 48;
        n |= (b5 & 0xffL) << 40;
        n |= (b4 & 0xffL) << 32;
        n |= (b3 & 0xffL) << 24;
        n |= (b2 & 0xffL) << 16;
        n |= (b1 & 0xffL) << 8;
        n |= (b0 & 0xffL) << 0;
        return n;
    }

    // Produces eight lowercase hex digits, high byte first, with zero padding; for example
    // 0xFF102030 gives "ff102030".
    public static final String colorToHex(int color) {
        return new StringBuilder(8)
                .append(String.format("%02x", ((color) >>> 24) & 0xFF))
                .append(String.format("%02x", ((color) >>> 16) & 0xFF))
                .append(String.format("%02x", ((color) >>>  8) & 0xFF))
                .append(String.format("%02x", ((color) >>>  0) & 0xFF))
                .toString();
    }




    // Big-endian read, the same as getIntBE.
    public static int readInt(byte[] arr, int off) {
        return getInt(arr[off + 0], arr[off + 1], arr[off + 2], arr[off + 3]);
    }

    // Big-endian write, the same as getBytesBE(int, ...).
    public static void writeInt(int val, byte[] arr, int i) {
        arr[0 + i] = (byte)(val >>> 24);
        arr[1 + i] = (byte)(val >>> 16);
        arr[2 + i] = (byte)(val >>>  8);
        arr[3 + i] = (byte)(val >>>  0);
    }

    // Big-endian read, the same as getLongBE.
    public static long readLong(byte[] arr, int off) {
        return getLong(arr[off + 0], arr[off + 1], arr[off + 2], arr[off + 3], arr[off + 4], arr[off + 5], arr[off + 6], arr[off + 7]);
    }

    public static void writeLong(long val, byte[] arr, int i) {
        arr[0 + i] = (byte)(val >>> 56);
        arr[1 + i] = (byte)(val >>> 48);
        arr[2 + i] = (byte)(val >>> 40);
        arr[3 + i] = (byte)(val >>> 32);
        arr[4 + i] = (byte)(val >>> 24);
        arr[5 + i] = (byte)(val >>> 16);
        arr[6 + i] = (byte)(val >>>  8);
        arr[7 + i] = (byte)(val >>>  0);
    }


    // Orders bytes as unsigned: a negative byte (0x80 to 0xFF) always ranks above a non-negative
    // one, and two bytes of the same sign compare by their difference; for example 0x80 against
    // 0x7F returns 1.
    public static int memcmp(byte[] arr1, byte[] arr2, int bytes) throws IndexOutOfBoundsException {
        for (int i = 0; i < bytes; i++) {
            if (arr1[i] == arr2[i])
                continue;
            if ((arr1[i] >= 0 && arr2[i] >= 0) || (arr1[i] < 0 && arr2[i] < 0))
                return arr1[i] - arr2[i];
            if (arr1[i] < 0 && arr2[i] >= 0)
                return 1;
            if (arr2[i] < 0 && arr1[i] >= 0)
                return -1;
        }
        return 0;
    }

    public static int memcmp(byte[] arr1, byte[] arr2) {
        // Arrays of different lengths are ordered by length alone, before any byte is compared, so
        // {FF} comes before {00,00}.
        if (arr1.length != arr2.length)
            return arr1.length - arr2.length;

        return memcmp(arr1, arr2, arr1.length);
    }

    // Same unsigned ordering as the byte[] version, read through ByteArray.get.
    public static int memcmp(ByteArray arr1, ByteArray arr2, long bytes) throws IndexOutOfBoundsException {
        for (int i = 0; i < bytes; i++) {
            if (arr1.get(i) == arr2.get(i))
                continue;
            if ((arr1.get(i) >= 0 && arr2.get(i) >= 0) || (arr1.get(i) < 0 && arr2.get(i) < 0))
                return arr1.get(i) - arr2.get(i);
            if (arr1.get(i) < 0 && arr2.get(i) >= 0)
                return 1;
            if (arr2.get(i) < 0 && arr1.get(i) >= 0)
                return -1;
        }
        return 0;
    }

    public static int memcmp(ByteArray arr1, ByteArray arr2) {
        // The long difference in size is narrowed to int.
        if (arr1.size() != arr2.size())
            return (int)(arr1.size() - arr2.size());

        return memcmp(arr1, arr2, arr1.size());
    }








    // Returns arg when it is an instance of any of the given types; otherwise follows one link and
    // recurses: an ErrException's Err, a Throwable's cause, an Err's cause Err, or an Err's cause
    // Throwable; null means the chain ended without a match.
    protected static Object __firstInTrace(Object arg,Class... oftype) {
        for (Class aClass : oftype) {
            if (aClass.isAssignableFrom(arg.getClass()))
                return arg;
        }

        if (arg instanceof Throwable) {
            Throwable t = (Throwable)arg;
            Throwable cause = t.getCause();
            // An ErrException is followed through its Err, never through its Throwable cause.
            if (arg instanceof ErrException) {
                return __firstInTrace(((ErrException) arg).getErrCause(), oftype);
            }
            else if (cause != null && cause != arg) {
                return __firstInTrace(t.getCause(), oftype);
            }
        }
        else if (arg instanceof Err) {
            Err err = (Err) arg;
            if (err.getCauseErr().isPresent()) {
                Err _err = (Err) err.getCauseErr().get();
                // An Err whose cause is itself ends the walk with null instead of recursing
                // without end.
                if (_err == null || _err == err)
                    return null;

                return __firstInTrace(_err, oftype);
            }
            else if (err.getCauseThrowable().isPresent())
                return __firstInTrace(err.getCauseThrowable().asNullable(), oftype);
        }

        return null;
    }

    // True when firstInTrace finds an object of any of the given types in the chain.
    public static boolean traceContains(Throwable _arg,Class... oftype) {
        return __firstInTrace(_arg, oftype) != null;
    }

    public static boolean traceContains(Err err,Class... oftype) {
        return __firstInTrace(err, oftype) != null;
    }

    public static Object firstInTrace(Throwable _arg,Class... oftype) {
        return __firstInTrace(_arg, oftype);
    }

    public static Object firstInTrace(Err err,Class... oftype) {
        return __firstInTrace(err, oftype);
    }




    // Returns the upper 32 bits; with asSecondInt it reverses asLong, so asLong(1, -1) gives
    // 0x00000001FFFFFFFFL, which splits back into 1 and -1.
    public static int asFirstInt(long arg) {
        return (int)(arg >> 32);
    }

    public static int asSecondInt(long arg) {
        return (int)(arg & 0xFFFFFFFFL);
    }

    public static long asLong(int first, int second) {
        // Masking second stops sign extension, which would otherwise fill the upper half with ones
        // when second is negative.
        return (((long)first) << 32) | (second & 0xFFFFFFFFL);
    }





    // Replaceable output target; implementations receive the raw pattern and the arguments, and do
    // their own placeholder expansion.
    public interface PrintFacade {
        void println(String text, Object... args);
        void print(String text, Object... args);
    }

    // Expands placeholders with Lang.format and writes to System.out.
    private static final class ConsolePrinter implements PrintFacade {

        @Override
        public void println(String line, Object... args) {
            // Writes the platform line separator read from the line.separator property, not a
            // literal newline.
            print(line, args);
            System.out.print(LINE_SEP);
        }

        @Override
        public void print(String text, Object... args) {
            text = Lang.format(text, args);
            System.out.print(text);
        }
    }

    // Returns exactly -1, 0 or 1, never a subtraction result, so values far apart cannot overflow.
    public static int compare(int i1, int i2) {
        return i1 < i2 ? -1 : i1 == i2 ? 0 : 1;
    }

    public static int compare(long i1, long i2) {
        return i1 < i2 ? -1 : i1 == i2 ? 0 : 1;
    }
}
