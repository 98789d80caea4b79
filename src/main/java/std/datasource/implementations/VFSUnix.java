/*
 * Answers the two path queries by listing the file system through java.io.File and reads, writes,
 * creates and deletes single entries. Every path is resolved against mRoot by toFile, so a subset
 * is only another instance with a longer root and its own id. Query results are built eagerly into
 * a list of DTOs by toDTO. The static capabilities decide both what getCapabilities reports and
 * which interfaces getAbstraction hands out.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.StaticDataSource;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.Capabilities.Cap;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * The local file system as a data source, addressed by path below a root directory: "local-fs" at
 * the file system root, or a subset of it. The file system has no transactions, so this data
 * source is its own transaction at any isolation level. Entries carry DTId, DTPath, DTEntryType,
 * DTLastMod and DTLocalFile, and DTParentPath and DTBlobSize where they apply.
 */
public class VFSUnix implements StaticDataSource, DSQuery, DSPathRead, DSPathWrite, DSPathMkDir, DSPathDelete, DSPathSubSet {
    /**
     * DTParentPath and DTBlobSize are optional because toDTO leaves out the first for an entry
     * without a parent and the second for anything that is not a regular file; the other
     * projections are set on every entry.
     */
    private static final Capabilities sCapabilities = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
            .addQuery(Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
            .addAbstraction(Cap.guaranteed(DSQuery.class))
            .addAbstraction(Cap.guaranteed(DSPathRead.class))
            .addAbstraction(Cap.guaranteed(DSPathWrite.class))
            .addAbstraction(Cap.guaranteed(DSPathMkDir.class))
            .addAbstraction(Cap.guaranteed(DSPathDelete.class))
            .addAbstraction(Cap.guaranteed(DSPathSubSet.class))
            .addProjection(Cap.guaranteed(DTId.class))
            .addProjection(Cap.guaranteed(DTPath.class))
            .addProjection(Cap.guaranteed(DTEntryType.class))
            .addProjection(Cap.guaranteed(DTLastMod.class))
            .addProjection(Cap.guaranteed(DTLocalFile.class))
            .addProjection(Cap.optional(DTParentPath.class))
            .addProjection(Cap.optional(DTBlobSize.class))
            .create();

    /**
     * Used in every DTId and DTO this instance builds and in the errors it reports.
     */
    private final String mId;
    /**
     * Directory all paths are resolved against: Path.getRoot() for the default instance, a merged
     * deeper path for subsets.
     */
    private final Path mRoot;

    public VFSUnix() {
        this("local-fs", Path.getRoot());
    }

    private VFSUnix(String id, Path root) {
        mId = id;
        mRoot = root;
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * txUse runs at once on this object and isolationLevel is not read; nothing is committed or
     * rolled back, so each write takes effect as it happens.
     */
    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> txUse) {
        return txUse.apply(this);
    }

    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> clazz) {
        // Only abstractions listed as guaranteed are handed out, and the cast cannot fail for them
        // because the class implements each one.
        if (sCapabilities.hasDataSourceAbstraction(Capabilities.AvailabilityCategory.Guaranteed, clazz)) {
            return Result.ok(clazz.cast(this));
        }
        return Result.err(DSErr.invalidAbstraction(clazz));
    }

    @Override
    public Result<Capabilities, DSErr> getCapabilities() {
        return Result.ok(sCapabilities);
    }

    @Override
    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> iteratorUse) {
        // iteratorUse is chained with ifOk onto the result of entries, so an error from entries,
        // such as an invalid query, is what the caller gets.
        return entries(query).ifOk(iteratorUse);
    }

    /**
     * The entries of a path or of its children, by name; a missing path has none. Revalidating the
     * iterator reads the file system again.
     */
    private Result<Iterator<DTO>, DSErr> entries(Query query) {
        List<DTO> rv = new ArrayList<>();
        // The query is matched against each master query in turn; a query matching neither ends in
        // invalidQuery below.
        if (Queries.getMaster(QueryByFilterPath.class).apply(query).isPresent()) {
            // Directive 0 is the single directive QueryByFilterPath.create builds, so its value is
            // the requested Path.
            Path path = (Path) query.getFilter().getDirectives().get(0).getValue();
            File f = toFile(path);
            if (f.exists()) {
                rv.add(toDTO(path, f));
            }
        } else if (Queries.getMaster(QueryByFilterPathChildren.class).apply(query).isPresent()) {
            Path parent = (Path) query.getFilter().getDirectives().get(0).getValue();
            File dir = toFile(parent);
            // listFiles returns null both for a path that is not a directory and for a directory
            // that cannot be read; isDirectory separates them, so a missing or plain-file parent
            // gives an empty result and only an unreadable directory is an error.
            File[] children = dir.listFiles();
            if (children == null && dir.isDirectory()) {
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot list " + parent));
            }
            if (children != null) {
                // Files compare by their pathnames, and all children share one parent, so this
                // orders them by name, e.g. a.txt before b.txt; listFiles itself promises no
                // order.
                Arrays.sort(children);
                for (File c : children) {
                    rv.add(toDTO(Path.createChild(parent, c.getName()), c));
                }
            }
        } else {
            return Result.err(DSErr.invalidQuery(query));
        }
        // An error from the base revalidate is returned as is; otherwise entries runs again with
        // the same query.
        return Result.ok(new DSStatic00PublicDeclarations.ListIterator<DTO>(rv) {
            @Override
            public Result<Iterator<DTO>, DSErr> revalidate() {
                Result<Iterator<DTO>, DSErr> invalidated = super.revalidate();
                return invalidated.hasErr() ? invalidated : entries(query);
            }
        });
    }

    private DTO toDTO(Path path, File f) {
        DTOBuilder builder = DTOBuilder.define(mId)
                .put(DTId.class, new DTId(path.toId(mId)))
                .put(DTPath.class, new DTPath(path))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.fromFile(f)))
                .put(DTLastMod.class, new DTLastMod(f.lastModified()))
                .put(DTLocalFile.class, new DTLocalFile(f));
        // The root path has no parent, so its entry carries no DTParentPath.
        if (path.getParent().isPresent()) {
            builder.put(DTParentPath.class, new DTParentPath(path.getParent().get()));
        }
        // Directories and other entries that are not regular files get no DTBlobSize.
        if (f.isFile()) {
            builder.put(DTBlobSize.class, new DTBlobSize(f.length()));
        }
        return builder.create();
    }

    private File toFile(Path path) {
        // mRoot comes first, so the same path names different files in different subsets.
        return new File(Path.merge(mRoot, path).join("/"));
    }

    @Override
    public <T> Result<T, DSErr> read(Path path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> reader) {
        // try-with-resources closes the stream after reader returns; an IOException from opening,
        // from reader or from closing is mapped to a DSErr with this id and the path.
        try (InputStream in = new FileInputStream(toFile(path))) {
            return reader.apply(in);
        } catch (IOException e) {
            return Result.err(DS.mapDSErr(e, "cannot read " + path, mId, path));
        }
    }

    /**
     * Creates the missing directories above the entry first.
     */
    @Override
    public <T> Result<T, DSErr> write(Path path, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> writer) {
        File f = toFile(path);
        // If the parent directories cannot be created, opening the stream below fails and is
        // mapped like any other IOException.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            return writer.apply(out);
        } catch (IOException e) {
            return Result.err(DS.mapDSErr(e, "cannot write " + path, mId, path));
        }
    }

    @Override
    public Result<None, DSErr> createDirectory(Path path) {
        File f = toFile(path);
        // mkdirs returns false for a directory that already exists, so isDirectory makes the call
        // succeed then; a plain file at the path is an error.
        if (f.mkdirs() || f.isDirectory()) {
            return Result.none();
        }
        return Result.err(DSErr.channelIoErrOther("cannot create the directory " + path, mId, path));
    }

    /**
     * Deletes a file or an empty directory.
     */
    @Override
    public Result<None, DSErr> delete(Path path) {
        File f = toFile(path);
        // Checking first separates a missing entry, reported as ResourceNotFound, from a delete
        // that fails, e.g. on a non-empty directory.
        if (!f.exists()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no entry " + path));
        }
        if (f.delete()) {
            return Result.none();
        }
        return Result.err(DSErr.channelIoErrOther("cannot delete " + path, mId, path));
    }

    @Override
    public Result<DataSource, DSErr> subset(String dataSourceId, Path root) {
        // The new root is this root merged with root, so subsets of subsets nest, and the new
        // instance builds its ids from dataSourceId.
        return Result.ok(new VFSUnix(dataSourceId, Path.merge(mRoot, root)));
    }
}
