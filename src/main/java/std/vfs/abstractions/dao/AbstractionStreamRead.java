package std.vfs.abstractions.dao;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;

/**
 * Makes the stream available to read.
 */
public interface AbstractionStreamRead {
	/**
	 * Opens an InputStream and uses it for the callback.
	 *
	 * @param fn
	 * @param <Res>
	 */
	<Res> Result<Res, DSErr> transfer(ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn);
}
