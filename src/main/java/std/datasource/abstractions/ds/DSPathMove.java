package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Moves an entry within its data source.
 */
public interface DSPathMove {
    enum CopyOption {
        ReplaceExisting
    }

    /**
     * Both paths refer to this one data source; neither carries a data source id.
     */
    Result<None, DSErr> move(Path source, Path destination);
}
