/*
 * Lets a data source delete what lies at a Path, with failures reported as DSErr.
 */
package std.vfs.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.vfs.abstractions.dao.Path;

public interface VFSAbstractionDeletePath {
    /**
     * Deletes recursively
     */
    Result<None, DSErr> delete(Path path);


}
