package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Creates a directory, and the missing directories above it, addressed by Path.
 */
public interface DSPathMkDir {
    /**
     * Addresses within this transaction's data source; Path carries no data source id.
     */
    Result<None, DSErr> createDirectory(Path path);
}
