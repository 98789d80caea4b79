/*
 * Lets a data source create directories, and files whose content is read from a stream, at a Path.
 */
package std.vfs.abstractions.ds;

import java.io.InputStream;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.vfs.abstractions.dao.Path;

public interface VFSAbstractionCreatePath {

    Result<None, DSErr> createDirectory(Path path);

    Result<Boolean,DSErr> createFile(Path path, InputStream source);
}
