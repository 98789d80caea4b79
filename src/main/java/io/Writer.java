/*
 * Interface whose write takes a byte-array slice and returns an Integer or IOErrType result.
 */
package io;

import std.Result;

public interface Writer {
  Result<Integer, IOErr.IOErrType> write(byte[] data, int offset, int length);
}
