/*
 * Turns SSL-related throwables into SSLErr values, each tagged with an SSLErrType and carrying the
 * original throwable as its cause. The constructors pass the type, message and cause combinations
 * straight to the Err base. fromException is the entry point that classifies a caught exception.
 */
package io;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import std.Err;
import std.Lang;

public class SSLErr extends Err<SSLErr.SSLErrType> {
    public enum SSLErrType {
        BadSSLHandshake,
        BadSSLKey,
        SSLPeerUnverified,
        BrokenSSLProtocol,
        Other
    }

    public SSLErr(SSLErrType type) {
        super(type);
    }

    public SSLErr(SSLErrType type, Err<?> cause) {
        super(type, cause);
    }

    public SSLErr(SSLErrType type, Throwable cause) {
        super(type, cause);
    }

    public SSLErr(SSLErrType type, String msg) {
        super(type, msg);
    }

    public SSLErr(SSLErrType type, String msg, Err<?> cause) {
        super(type, msg, cause);
    }

    public SSLErr(SSLErrType type, String msg, Throwable cause) {
        super(type, msg, cause);
    }

    public static SSLErr fromException(Throwable e) {
        return fromAndroidException(e);
    }

    private static SSLErr fromAndroidException(Throwable e) {
        // Each Lang.is case pairs an SSL exception class, or a class given by name, with a type.
        // Anything that none of them match goes to the Lang.unmatched handler and becomes Other.
        // The named platform class maps to Other as well.
        return Lang.match(e, Lang.unmatched(o -> wrap(SSLErrType.Other, e)),
                Lang.is(SSLHandshakeException.class, o -> wrap(SSLErrType.BadSSLHandshake, o)),
                Lang.is(SSLKeyException.class, o -> wrap(SSLErrType.BadSSLKey, o)),
                Lang.is(SSLPeerUnverifiedException.class, o -> wrap(SSLErrType.SSLPeerUnverified, o)),
                Lang.is(SSLProtocolException.class, o -> wrap(SSLErrType.BrokenSSLProtocol, o)),
                Lang.is("android.net.http.SslError", o -> wrap(SSLErrType.Other, e)));
    }

    /**
     * Always uses the type-and-cause constructor, so no extra message is added.
     */
    private static SSLErr wrap(SSLErrType type, Throwable e) {
        return new SSLErr(type, e);
    }
}
