package std.vfs.abstractions.dao;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;

// TODO which seek functions are available?
public interface AbstractionStreamWrite {
	/**
	 * Opens an OutputStream and uses it for the callback
	 *
	 * @param fn
	 * @param <Res>
	 */
	<Res> Result<Res, DSErr> transfer(ExceptionalFunction<Res, OutputStream, IOException> fn);
}
