package std.datasource.implementations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.cts.Capabilities;

/**
 * A datasource that prepends a root id to all of its requests before sending
 * them to its delegate
 *
 * This datasource requires that the underlying datasource supports DTId, DSPathId and DTParentPath
 *
 * This datasource has a static id that is provided at construction time
 */
@Deprecated
public class VFSSubId implements DataSource {

    final String mDelegateId;
    private final String mId;
    final Id mRoot;
    private final DataSource mSubPathDelegate;

    /**
     * @param id        the static id of this VFS as seen externally
     * @param delegate  the delegate datasource that underlies relative accesses: it should have a static id
     * @param root      the root id that is prepended (or stripped, relatively) to each call to the delegate
     */
    public VFSSubId(String id, DataSource delegate, final Id root) {
        // The capability check runs first; if the delegate cannot guarantee ids, path lookup and
        // parent paths, construction fails with IllegalArgumentException before any state is set.
        final Capabilities delegateCaps = DS.getCapabilities(delegate).get();
        if (!delegateCaps.hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTId.class) ||
            !delegateCaps.hasDataSourceAbstraction(Capabilities.AvailabilityCategory.Guaranteed, DSPathId.class) ||
            !delegateCaps.hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTParentPath.class)) {
            throw new IllegalArgumentException("the given datasource does not support path or parentPath: " + delegate);
        }

        // The delegate id is read once here and later passed to Id.merge inside the wrappers, so
        // it must be treated as fixed for the life of this object.
        mDelegateId = delegate.getId();
        mId = id;
        mRoot = root;

        // Ensure that conversion to virtual path happens properly on input, and conversion to relative paths occurs on output
        final PipedDataSourceBuilder dsBuilder = PipedDataSourceBuilder.createPipe(delegate);
        // Incoming ids are made absolute by prefixing the root before they reach the delegate;
        // outgoing ids are made relative again, so callers only ever see paths under the root.
        dsBuilder.pipeInField(DTId.class, res -> Id.merge(mDelegateId, root, res));
        dsBuilder.pipeOutField(DTId.class, res -> res.relativeTo(id, root));

        // Make sure the cannonical parentId is not leaked: instead all ids are "relative" to the subpath
        dsBuilder.pipeInField(DTParentId.class, paramId -> Id.merge(mDelegateId, root, paramId));
        dsBuilder.pipeOutField(DTParentId.class, resId -> resId.relativeTo(id, root));

        // Each piped abstraction below wraps the delegate's one and only rewrites the id argument;
        // results and errors from the delegate are returned unchanged.
        dsBuilder.pipeAbstraction(DSIdMkDir.class, dsProvider -> {
            final DSIdMkDir wrappedDs = dsProvider;
            return new DSIdMkDir() {
                @Override
                public Result<None, DSErr> createDirectory(Id dsIdProvider) {
                    return wrappedDs.createDirectory(Id.merge(mDelegateId, root, dsIdProvider));
                }
            };
        });

        dsBuilder.pipeAbstraction(DSIdRead.class, dsProvider -> {
            final DSIdRead wrappedDs = dsProvider;
            return new DSIdRead() {
                @Override
                public <Res> Result<Res, DSErr> read(
                        Id dsId,
                        ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> performer) {

                    return wrappedDs.read(Id.merge(mDelegateId, root, dsId), performer);
                }
            };
        });

        dsBuilder.pipeAbstraction(DSIdWrite.class, dsProvider -> {
            final DSIdWrite wrappedDs = dsProvider;
            return new DSIdWrite() {
                @Override
                public <Res> Result<Res, DSErr> write(Id dsIdProvider,
                        ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> performer) {

                    return wrappedDs.write(Id.merge(mDelegateId, root, dsIdProvider), performer);

                }
            };
        });

        // Local file lookups also resolve against the root, so the returned File is the delegate's
        // file for the merged id.
        dsBuilder.pipeAbstraction(DSIdMirroredLocalFileSystem.class, DSProvider -> {
            final DSIdMirroredLocalFileSystem wrappedDs = DSProvider;
            return new DSIdMirroredLocalFileSystem() {
                @Override
                public Result<File, DSErr> getLocalFile(Id dataEntity) {
                    return wrappedDs.getLocalFile(
                            Id.merge(mDelegateId, root, dataEntity));
                }
            };
        });

        // All requests go through this pipe; the raw delegate is not kept, so nothing can bypass
        // the id rewriting.
        mSubPathDelegate = dsBuilder.create();
    }

    @Override
    public String getId() {
        // This is the static id given at construction, not the delegate's id.
        return mId;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> doer) {
        // The isolation level and transaction are handed to the piped delegate as they are.
        return mSubPathDelegate.execute(isolationLevel, doer);
    }
}
