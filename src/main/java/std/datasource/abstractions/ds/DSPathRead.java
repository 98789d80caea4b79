package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Reads the content of an entry, addressed by Path.
 */
public interface DSPathRead {
    /**
     * Hands a stream of the content to reader and returns its result; the stream is closed after.
     */
    <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> reader);
}
