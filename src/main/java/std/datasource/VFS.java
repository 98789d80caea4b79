/*
 * Gives static access to one shared default data source backed by VFSUnix, and derives sub data
 * sources from it. Each helper runs a transaction on the default source, asks it for the
 * DSPathSubSet abstraction and carves out the subtree below a physical file's path under a new id;
 * getCache does this once for the environment's cache directory and keeps the result.
 */
package std.datasource;

import java.io.File;

import std.Environment;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.implementations.VFSUnix;

public class VFS {
    private static final DataSource sDefaultVFS = new VFSUnix();
    private static DataSource sDefaultVFSCache;

    /**
     * Throws, so no instance can be created, even reflectively.
     */
    private VFS() {
        throw new InternalError();
    }

    public static DataSource getDefault() {
        return sDefaultVFS;
    }

    public static Result<DataSource, DSErr> subDataSource(String finalId, File physicalFile) {
        return getDefault().execute(DataSource.IsolationLevel.Default, transaction -> transaction.getAbstraction(DSPathSubSet.class).
                ifOk(subSet -> subSet.subset(finalId, Path.fromFile(physicalFile))));
    }

    /**
     * Converts the file to a Path and binds it to the default source's id.
     */
    public static Id wrap(File physicalFile) {
        return Path.fromFile(physicalFile).toId(getDefault().getId());
    }

    public static DataSource getCache() {
        if (sDefaultVFSCache == null) {
            sDefaultVFSCache = getDefault().execute(DataSource.IsolationLevel.None, transaction -> {
                Result<DSPathSubSet, DSErr> abstraction = transaction.getAbstraction(DSPathSubSet.class);
                if (abstraction.isOk()) {
                    Path caches = Path.fromFile(Environment.getCacheDir());
                    return transaction.getAbstraction(DSPathSubSet.class).get().subset("cache", caches);
                }
                return Result.castErr(abstraction);
            }).assertOk().get();
        }
        return sDefaultVFSCache;
    }

}
