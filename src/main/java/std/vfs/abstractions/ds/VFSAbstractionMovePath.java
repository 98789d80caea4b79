/*
 * Lets a data source rename or move one Path to another, with failures reported as DSErr.
 */
package std.vfs.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.vfs.abstractions.dao.Path;

public interface VFSAbstractionMovePath {
    /**
     * Rename or move recursively
     */
    Result<None, DSErr> move(Path source, Path target);

}
