/*
 * Static helpers that copy blob contents between data sources by opening transactions and
 * streaming bytes from a read abstraction into a write abstraction. Each blob copy looks up a read
 * abstraction on the source transaction and DSPathWrite on the destination, then nests the write
 * callback inside the read callback so both streams are open during Streams.transfer. The
 * DataSource overloads wrap this in nested executeTransaction calls, with the source outside and
 * the destination inside. copyDirectory lists entries recursively, recreates directories and
 * copies regular files while publishing fractional progress. Other helpers unpack a zip stream
 * into an AccessPath, stream single blobs to or from caller streams, move paths, and resolve an id
 * to a local file.
 */
package std.datasource;

import io.IOErr;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.cts.Capabilities;
import std.datasource.implementations.DataSourceCache;

class DSStatic08Copy extends DSStatic07Write {
    /**
     * The result is the byte count returned by Streams.transfer; ifOk chains both abstraction
     * lookups before the read and write callbacks run.
     */
    public static Result<Long, DSErr> copyBlob(DataSourceTransaction transaction, Path path, DataSourceTransaction destinationTransaction, Path destinationPath) {
        return transaction.getAbstraction(DSPathRead.class).ifOk(read ->
                destinationTransaction.getAbstraction(DSPathWrite.class).ifOk(write ->
                        read.read(path, istream ->
                                write.write(destinationPath, ostream ->
                                        Result.ok(Streams.transfer(istream, ostream)))))
        );
    }

    /**
     * The destination transaction is opened inside the source transaction's callback, so both stay
     * open for the whole copy.
     */
    public static Result<Long, DSErr> copyBlob(DataSource source, Path path, DataSource destinationDataSource, Path destinationPath) {
        //noinspection CodeBlock2Expr
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default,
                transaction ->  DS.executeTransaction(destinationDataSource, DataSource.IsolationLevel.Default,
                        destinationTransaction ->
                                copyBlob(transaction, path, destinationTransaction, destinationPath)));
    }

    /**
     * Same as the path-based copy but reads by Id; provideLocalFile uses it to fill the cache.
     */
    public static Result<Long, DSErr> copyBlob(DataSourceTransaction transaction, Id id, DataSourceTransaction destinationTransaction, Path destinationPath) {
        return transaction.getAbstraction(DSIdRead.class).ifOk(read ->
                destinationTransaction.getAbstraction(DSPathWrite.class).ifOk(write ->
                        read.read(id, istream -> write.write(destinationPath, ostream -> Result.ok(Streams.transfer(istream, ostream))))));
    }

    public static Result<Long, DSErr> copyDirectory(DataSource source, Path path, DataSource destinationDataSource, Path destinationPath, @Nullable Progress<Float> progress) {
        //noinspection CodeBlock2Expr
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default,
                transaction -> DS.executeTransaction(destinationDataSource, DataSource.IsolationLevel.Default,
                        destinationTransaction -> copyDirectory(transaction, path, destinationTransaction, destinationPath, progress)));
    }

    /**
     * Works in two passes over the listing: the first sums DTBlobSize as the progress denominator,
     * with absent sizes counted as 0, and the second creates or copies each entry. For example,
     * files of 100 and 300 bytes give a total of 400, and progress is published as 0.25 and then
     * 1.0.
     */
    public static Result<Long, DSErr> copyDirectory(DataSourceTransaction transaction, Path path, DataSourceTransaction destinationTransaction, Path destinationPath, @Nullable Progress<Float> progress) {
        ArrayList<DTO> dtos = new ArrayList<>();

        // listRecursive fills dtos; any listing error stops the copy before anything is written.
        Result<None, DSErr> listResult = listRecursive(transaction, path, dtos);
        if(listResult.hasErr()) return Result.castErr(listResult);

        long total = 0;
        for (DTO dto : dtos) total += dto.get(DTBlobSize.class, 0L);

        long cur = 0;
        for (DTO dto : dtos) {
            Result<DTEntryType, DSErr> entryTypeResult = dto.getAbstraction(DTEntryType.class);
            if (entryTypeResult.hasErr()) return Result.castErr(entryTypeResult);

            Result<DTPath, DSErr> pathResult = dto.getAbstraction(DTPath.class);
            if(pathResult.hasErr()) return Result.castErr(pathResult);

            // The entry path relative to the source root is appended to destinationPath; for
            // example, source /a, entry /a/b/c.txt and destination /x give /x/b/c.txt.
            Path thisDestinationPath = Path.merge(destinationPath, pathResult.get().getValue().relativeTo(path));

            // Any entry type other than Regular is recreated as a directory rather than copied.
            if(entryTypeResult.get().getValue() != DTEntryType.EntryType.Regular) {
                Result<None, DSErr> mkdirResult = destinationTransaction.<DSPathMkDir>getAbstraction(DSPathMkDir.class).ifOk(mkdir -> mkdir.createDirectory(thisDestinationPath));
                if(!mkdirResult.isOk()) return Result.castErr(mkdirResult);
            } else {
                // copyResult already has the return type, so it is returned unchanged on error.
                Result<Long, DSErr> copyResult = copyBlob(transaction, pathResult.get().getValue(), destinationTransaction, thisDestinationPath);
                if(copyResult.hasErr()) return copyResult;
                // cur adds the listed DTBlobSize, not the byte count from copyResult, so the
                // returned value is the sum of the listed sizes.
                cur += dto.get(DTBlobSize.class, 0L);

                if(progress != null) {
                    // With a total of 0 the float division gives NaN or infinity rather than
                    // throwing.
                    progress.publishProgress(((float)cur) / total);
                    // Interruption is checked only after a regular file finishes, and files copied
                    // before it stay in the destination.
                    if(progress.isInterrupted()) {
                        return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Interrupt))));
                    }
                }
            }
        }

        return Result.ok(cur);
    }

    /**
     * Tries a data source that mirrors the id to the local file system first; otherwise it uses
     * the pool cache, which must guarantee DTLocalFile, copying the blob into the cache when it is
     * not already there.
     */
    public static File provideLocalFile(DataSourcePool pool, Id id) throws IOException {
        Optional<DataSource> source = pool.getDataSource(id);
        if (source.isPresent()) {
            // Any error on this route, including a missing DSIdMirroredLocalFileSystem
            // abstraction, falls through to the cache route instead of failing.
            Result<File, DSErr> file = DS.executeTransaction(source.get(), DataSource.IsolationLevel.Default, txn -> txn.getAbstraction(DSIdMirroredLocalFileSystem.class).ifOk(fs -> fs.getLocalFile(id)));
            if (file.isOk()) return file.get();
        }

        Optional<DataSource> cacheOptional = pool.getCache();
        if (!cacheOptional.isPresent()) throw new IOException("expected to have a cache");

        Result<Capabilities, DSErr> capabilitiesResult = DS.getCapabilities(cacheOptional.get());
        if (capabilitiesResult.hasErr()) throw new IOException("caps missing");

        if (!capabilitiesResult.get().hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTLocalFile.class)) {
            throw new IOException("the cache needs to guarantee DTLocalFile");
        }

        // The cache stores the blob under a path derived from the id, so repeated calls for one id
        // find the same entry.
        Path path = DataSourceCache.getCachePath(id, DataSourceCache.CacheElement.Blob);
        Result<DTO, DSErr> file = DS.get(cacheOptional.get(), path);
        // A cache hit returns at once without contacting the source.
        if (file.isOk()) return file.get().get(DTLocalFile.class).assertOk().get();
        // The cache transaction runs inside the source transaction, so the id is read and the
        // cache path written while both are open.
        Result<Long, DSErr> copyResult = DS.executeTransaction(pool.getDataSource(id).get(), DataSource.IsolationLevel.Default, txn -> cacheOptional.get().execute(DataSource.IsolationLevel.Default, txn2 -> copyBlob(txn, id, txn2, path)));
        if (copyResult.hasErr()) throw new IOException(copyResult.getErr().asException());
        // The DTO is fetched again because the lookup before the copy failed.
        return DS.get(cacheOptional.get(), path).get().get(DTLocalFile.class).assertOk().get();
    }

    /**
     * Each zip entry name is parsed as a Path and written through accessPath; the returned total
     * sums the bytes written across all entries.
     */
    public static Result<Long, DSErr> copyDirectory(ZipInputStream istream, AccessPath accessPath) {
        try {
            // One 8192-byte buffer is reused for every entry.
            byte[] buf = new byte[8192];
            for(long total = 0;;) {
                ZipEntry entry = istream.getNextEntry();
                if(entry == null) return Result.ok(total);
                Optional<Path> pathOptional = Path.parse(entry.getName());
                //noinspection UnsafeOptionalGet
                if(pathOptional.isPresent()) {
                    Result<Long, DSErr> result = accessPath.write(pathOptional.get(), ostream -> {
                        long current = 0;
                        while (true) {
                            int n = istream.read(buf);
                            // ZipInputStream.read returns -1 at the end of the current entry,
                            // which ends this entry's copy and not the whole archive.
                            if (n <= 0) break;
                            ostream.write(buf, 0, n);

                            current += n;
                        }

                        return Result.ok(current);
                    });
                    if (result.hasErr()) return result;
                    total += result.get();
                } else {
                    LoggerFactory.getLogger(DS.class).warn("unparseable filename " + entry.getName());
                    // The entry's bytes are read and discarded so the loop can move on to the next
                    // entry.
                    Streams.transfer(istream, new Streams.NullOutputStream());
                }
            }
        } catch (IOException exc) {
            // An IOException from reading entries or from the write callback ends the whole unpack
            // and becomes a DSErr.
            return Result.err(DSErr.auto(exc));
        }
    }

    /**
     * Reads the blob stored under id into the caller's stream and returns the byte count from
     * Streams.transfer.
     */
    public static Result<Long, DSErr> transfer(DataSource source, DataSource.IsolationLevel isolationLevel, Id id, OutputStream ostream) {
        return DS.executeTransaction(source, isolationLevel, txn -> txn.getAbstraction(DSIdRead.class).ifOk(read -> read.read(id, istream -> Result.ok(Streams.transfer(istream, ostream)))));
    }

    public static Result<Long, DSErr> transfer(DataSource source, DataSource.IsolationLevel isolationLevel, Path path, OutputStream ostream) {
        return DS.executeTransaction(source, isolationLevel, txn -> txn.getAbstraction(DSPathRead.class).ifOk(read -> read.read(path, istream -> Result.ok(Streams.transfer(istream, ostream)))));
    }

    /**
     * Same as the path overload above, using the default isolation level.
     */
    public static Result<Long, DSErr> transfer(DataSource source, Path path, OutputStream ostream) {
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default, txn -> txn.getAbstraction(DSPathRead.class).ifOk(read -> read.read(path, istream -> Result.ok(Streams.transfer(istream, ostream)))));
    }

    /**
     * The opposite direction: bytes from the caller's stream are written to id through DSIdWrite.
     */
    public static Result<Long, DSErr> transfer(DataSource source, DataSource.IsolationLevel isolationLevel, Id id, InputStream istream) {
        return DS.executeTransaction(source, isolationLevel, txn -> txn.getAbstraction(DSIdWrite.class).ifOk(write -> write.write(id, ostream -> Result.ok(Streams.transfer(istream, ostream)))));
    }

    public static Result<Long, DSErr> transfer(DataSource source, Id id, InputStream istream) {
        return DS.executeTransaction(source, DataSource.IsolationLevel.Default, txn -> txn.getAbstraction(DSIdWrite.class).ifOk(write -> write.write(id, ostream -> Result.ok(Streams.transfer(istream, ostream)))));
    }

    /**
     * Writes the caller's stream to path through DSPathWrite and returns the byte count.
     */
    public static Result<Long, DSErr> transfer(DataSource source, DataSource.IsolationLevel isolationLevel, Path path, InputStream istream) {
        return DS.executeTransaction(source, isolationLevel, txn -> txn.getAbstraction(DSPathWrite.class).ifOk(write -> write.write(path, ostream -> Result.ok(Streams.transfer(istream, ostream)))));
    }

    /**
     * The first parameter is the DataSource and source_ is the path to move; the move runs in one
     * transaction at the given isolation level.
     */
    public static Result<None, DSErr> move(DataSource source, DataSource.IsolationLevel isolationLevel, Path source_, Path destination, DSPathMove.CopyOption... options) {
        return DS.executeTransaction(source, isolationLevel, txn -> txn.<DSPathMove>getAbstraction(DSPathMove.class).ifOk(abs -> abs.move(source_, destination)));
    }
}
