package std.datasource.abstractions.ds;

import java.io.File;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * A data source whose entries are also local files.
 */
public interface DSIdMirroredLocalFileSystem {
    /**
     * Gives the local file standing for the entry, or an error.
     */
    Result<File, DSErr> getLocalFile(Id id);
}
