package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Reads the content of an entry, addressed by Id.
 */
public interface DSIdRead {
    /**
     * Hands a stream of the content to reader and returns its result; the stream is closed after.
     */
    <T> Result<T, DSErr> read(Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> reader);
}
