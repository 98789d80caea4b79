package std.datasource.abstractions.ds;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Writes the content of an entry, addressed by Id, creating or replacing it.
 */
public interface DSIdWrite {
    /**
     * Hands a stream to writer and returns its result; the stream is closed after.
     */
    <T> Result<T, DSErr> write(Id id, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> writer);
}
