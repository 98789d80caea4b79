package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Creates a directory, and the missing directories above it, addressed by Id.
 */
public interface DSIdMkDir {
    /**
     * Same as DSPathMkDir, but the Id also names the data source.
     */
    Result<None, DSErr> createDirectory(Id id);
}
