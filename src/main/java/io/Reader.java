/*
 * Reads bytes into a slice of an array, returning a count or error type.
 */
package io;

import std.Result;

public interface Reader {
    Result<Integer, IOErr.IOErrType> read(byte[] buf, int off, int len);
}
