package io;

import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;

import std.Err;
import std.Lang;

/**
 * Describes errors of {@link Socket}.
 */
public class SocketErr extends Err<SocketErr.SocketErrType> {
  public SocketErr(SocketErrType type) {
    super(type);
  }

  public SocketErr(SocketErrType type, Err<?> cause) {
    super(type, cause);
  }

  public SocketErr(SocketErrType type, Throwable throwable) {
    super(type, throwable);
  }

  public SocketErr(SocketErrType type, String context) {
    super(type, context);
  }

  public SocketErr(SocketErrType type, String context, Err<?> cause) {
    super(type, context, cause);
  }

  public SocketErr(SocketErrType type, String context, Throwable throwable) {
    super(type, context, throwable);
  }


  /**
   * Creates an instance of {@link SocketErr} from the given throwable.
   *
   * @param throwable the issue
   * @return the instance of {@link SocketErr}
   */
  static SocketErr fromException(Throwable throwable) {
    // Every throwable is mapped by its concrete class, so callers always get a SocketErr and never
    // the raw exception.
    return fromAndroidException(throwable);
  }

  @SuppressWarnings("UnusedParameters")
  private static SocketErr fromAndroidException(Throwable th) {
    // Falls back to Other when none of the listed exception classes match the throwable.
    return Lang.match(th,
        Lang.unmatched(o -> {
          return wrap(SocketErrType.Other, th);
        }),
        Lang.is(UnknownHostException.class, o -> {
          return wrap(SocketErrType.UnknownHost, th);
        }),
        Lang.is(BindException.class, o -> {
          return wrap(SocketErrType.BindFailure, th);
        }),
        Lang.is(ConnectException.class, o -> {
          // A ConnectException is reported as ConnectionRefused whatever its message says.
          return wrap(SocketErrType.ConnectionRefused, th);
        }),
        Lang.is(NoRouteToHostException.class, o -> {
          return wrap(SocketErrType.NoRouteToHost, th);
        }),
        Lang.is(PortUnreachableException.class, o -> {
          return wrap(SocketErrType.PortUnreachable, th);
        })
    );
  }

  /**
   * Keeps the throwable as the cause so the original stack trace is still reachable.
   */
  private static SocketErr wrap(SocketErrType type, Throwable t) {
    return new SocketErr(type, t);
  }


  /**
   * Each constant stands for one family of java.net exceptions, and Other catches the rest.
   */
  public enum SocketErrType{
    UnknownHost /* The IP address of a host could not be determined. */,
    BindFailure /* A socket could not be bound because the address and port were already bound to another socket. */,
    ConnectionRefused /* There was a problem connecting to the socket  */,
    NoRouteToHost /* The host destination of a socket could not be reached. */,
    PortUnreachable /* A datagram socket has reported that its port is unreachable. */,
    Other /* Some other error occurred. */
  }
}
