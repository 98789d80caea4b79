/*
 * Turns a Throwable raised by I/O, networking, SSL or concurrency code into an IOErr, which is an
 * Err tagged with one IOErrType category. fromException passes the throwable to a Lang.match table
 * that pairs exception classes, or class names given as strings, with a builder. Most cases wrap
 * the throwable directly. SSL and socket exceptions are first converted to an SSLErr or SocketErr,
 * which becomes the nested error. Throwables that no case covers go to a fallback that checks the
 * message for disk-full wording before settling on Other.
 */
package io;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLockInterruptionException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import std.Err;
import std.Lang;
import std.Result;

/**
 * An Err parameterised by IOErrType; instances come from the constructors below or from
 * fromException.
 */
public class IOErr extends Err<IOErr.IOErrType> {

    /**
     * Lowercase fragments that are searched for in the lowercased message of an unmatched
     * throwable, where a hit means NotEnoughSpace. Entries must stay lowercase, or they can never
     * match.
     */
    private static final String[] DISK_FULL = {
            "there is not enough space on the disk",
            "not enough space",
            "no space left on device",
            "enosp"};

    /**
     * Each constructor passes its arguments straight to the matching Err constructor, pairing the
     * category with nothing, another Err, a Throwable, a message, or a message plus either kind of
     * cause.
     */
    public IOErr(IOErrType type) {
        super(type);
    }

    public IOErr(IOErrType type, Err<?> err) {
        super(type, err);
    }

    public IOErr(IOErrType type, Throwable e) {
        super(type, e);
    }

    public IOErr(IOErrType type, String s) {
        super(type, s);
    }

    public IOErr(IOErrType type, String s, Err<?> err) {
        super(type, s, err);
    }

    public IOErr(IOErrType type, String s, Throwable e) {
        super(type, s, e);
    }

    /**
     * Builds an error Result of any value type that holds a bare NotFound IOErr with no message or
     * cause.
     */
    public static <T> Result<T, IOErr> notFound() {
        return Result.err(new IOErr(IOErrType.NotFound));
    }

    /**
     * Public entry point; all of the classification is done by fromAndroidException.
     */
    public static IOErr fromException(Throwable e) {
        return fromAndroidException(e);
    }

    private static IOErr fromAndroidException(Throwable e) {
        return
                Lang.match(e,
                        Lang.unmatched(ignored -> {

                            // Fallback for a throwable that none of the Lang.is cases covers. A
                            // null message cannot be searched, so it goes straight to Other.
                            if (e.getMessage() != null) {
                                // Locale.US keeps the lowercasing independent of the default
                                // locale; under Turkish rules, for example, 'I' would become a
                                // dotless i. So 'No space left on device' becomes 'no space left
                                // on device', which contains the third entry and yields
                                // NotEnoughSpace.
                                String msg = e.getMessage().toLowerCase(Locale.US);
                                for (String s : DISK_FULL) {
                                    if (msg.contains(s)) {
                                        return wrap(IOErrType.NotEnoughSpace, e);
                                    }
                                }
                                // A message that contains none of the fragments, such as 'Broken
                                // pipe', is classified as Other.
                                return wrap(IOErrType.Other, e);
                            }
                            return wrap(IOErrType.Other, e);
                        }),
                        Lang.is(EOFException.class, err ->
                                wrap(IOErrType.EndOfFile, err)),
                        Lang.is(Files.AccessDeniedException.class, err ->
                                wrap(IOErrType.AccessDenied, err)),
                        Lang.is(InterruptedException.class, err ->
                                wrap(IOErrType.Interrupt, err)),
                        Lang.is(SocketTimeoutException.class, err ->
                                wrap(IOErrType.Timeout, err)),
                        Lang.is("java.nio.channels.InterruptedByTimeoutException", ignored -> {
                            // This class is matched by name as a string. The lambda ignores the
                            // matched value and wraps the original throwable e.
                            return wrap(IOErrType.Timeout, e);
                        }),
                        Lang.is(InterruptedIOException.class, err ->
                                wrap(IOErrType.Interrupt, err)),
                        Lang.is(FileLockInterruptionException.class, err ->
                                wrap(IOErrType.Interrupt, err)),
                        Lang.is(ClosedChannelException.class, err ->
                                wrap(IOErrType.ClosedChannel, err)),
                        Lang.is(ClosedByInterruptException.class, err ->
                                wrap(IOErrType.ClosedChannel, err)),
                        Lang.is(AsynchronousCloseException.class, err ->
                                wrap(IOErrType.ClosedChannel, err)),
                        Lang.is(FileNotFoundException.class, err ->
                                wrap(IOErrType.NotFound, err)),
                        Lang.is(SSLException.class, err ->
                                new IOErr(IOErrType.SSL, SSLErr.fromException(err))),
                        Lang.is(SSLHandshakeException.class, err ->
                                new IOErr(IOErrType.SSL, SSLErr.fromException(err))),
                        Lang.is(SSLKeyException.class, err ->
                                new IOErr(IOErrType.SSL, SSLErr.fromException(err))),
                        Lang.is(SSLPeerUnverifiedException.class, err ->
                                new IOErr(IOErrType.SSL, SSLErr.fromException(err))),
                        Lang.is(SSLProtocolException.class, err ->
                                new IOErr(IOErrType.SSL, SSLErr.fromException(err))),
                        Lang.is("android.net.http.SslError", err ->
                                new IOErr(IOErrType.SSL, SSLErr.fromException(e))),

                        Lang.is(SocketException.class, err ->
                                new IOErr(IOErrType.Socket, SocketErr.fromException(err))),
                        Lang.is(UnknownHostException.class, err ->
                                new IOErr(IOErrType.Socket, SocketErr.fromException(err))),
                        Lang.is(BindException.class, err ->
                                new IOErr(IOErrType.Socket, SocketErr.fromException(err))),
                        Lang.is(ConnectException.class, err ->
                                new IOErr(IOErrType.Socket, SocketErr.fromException(err))),
                        Lang.is(NoRouteToHostException.class, err ->
                                new IOErr(IOErrType.Socket, SocketErr.fromException(err))),
                        Lang.is(PortUnreachableException.class, err ->
                                new IOErr(IOErrType.Socket, SocketErr.fromException(err))),

                        Lang.is(TimeoutException.class, err ->
                                wrap(IOErrType.Timeout, err))
                );
    }

    /**
     * Shorthand for the Throwable constructor, used by the cases that keep the raw exception as
     * the cause.
     */
    private static IOErr wrap(IOErrType type, Throwable e) {
        return new IOErr(type, e);
    }

    /**
     * Categories an IOErr can carry. SSL and Socket errors nest a more specific SSLErr or
     * SocketErr, and Other is used when no case applies.
     */
    public enum IOErrType {
        Timeout,
        Interrupt,
        EndOfFile,
        ClosedChannel,
        NotFound,
        NotEnoughSpace,
        SSL,
        Socket,
        AccessDenied,
        Other
    }
}
