/*
 * Reads and writes an entry's whole content as a byte array, addressed by an Id or a Path. Handle
 * overloads match the concrete handle kind, unwrapping delegates and, for pools, choosing the data
 * source named by the Id. Data-source overloads run the transaction-level call inside a new
 * transaction at default isolation. Transaction overloads fetch the matching read, write or delete
 * abstraction and stream bytes through it, and a null write buffer becomes a delete.
 */
package std.datasource;

import io.Streams;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;

class DSStatic10Bytes extends DSStatic09Get {

  public static Result<byte[], DSErr> readBytes(DSHandle handle, Id id) {
    // Delegates are unwrapped and the same overload is retried on the inner object; a pool first
    // looks up the data source named by id.getDataSourceId(), and a failed lookup is passed on
    // unchanged by ifOk. Any handle not matched here yields the unsupported-instance error.
    return Lang.match(handle, Lang.unmatched(i -> unsupportedInstance(handle)),
        Lang.is(DataSourceTransaction.class, dsT -> readBytes(dsT, id)),
        Lang.is(DelegateDataSourceTransaction.class, dsTD -> readBytes(dsTD.getDataSourceTransaction(), id)),
        Lang.is(DataSource.class, ds -> readBytes(ds, id)),
        Lang.is(DelegateDataSource.class, dsD -> readBytes(dsD.getDataSource(), id)),
        Lang.is(DataSourcePool.class, dsP -> dsP.get(id.getDataSourceId()).ifOk(ds -> readBytes(ds, id))),
        Lang.is(DelegateDataSourcePool.class, dsPD -> readBytes(dsPD.getDataSourcePool(), id)));
  }

  public static Result<byte[], DSErr> readBytes(DSHandleLocal handle, Path path) {
    // Only transaction and data-source handles, plain or delegated, are matched here; any other
    // handle, pools included, falls to the unsupported-instance branch.
    return Lang.match(handle, Lang.unmatched(i -> unsupportedInstance(handle)),
        Lang.is(DataSourceTransaction.class, dsT -> readBytes(dsT, path)),
        Lang.is(DelegateDataSourceTransaction.class, dsTD -> readBytes(dsTD.getDataSourceTransaction(), path)),
        Lang.is(DataSource.class, ds -> readBytes(ds, path)),
        Lang.is(DelegateDataSource.class, dsD -> readBytes(dsD.getDataSource(), path)));
  }

  public static Result<byte[], DSErr> readBytes(DataSourceTransaction dsT, Id id) {
    return dsT.getAbstraction(DSIdRead.class).ifOk(dsT$I -> dsT$I.read(id, inputStream -> {
      {


        // available() is only an estimate and reports 0 when nothing is known, so the buffer then
        // starts at 4096 bytes. If available() reports 100 and exactly 100 bytes arrive, the
        // backing array is full and is returned as is.
        final int size = inputStream.available() > 0? inputStream.available(): 4 * 1024;

        final Streams.ByteArrayOutputStream stream = new Streams.ByteArrayOutputStream(size);

        Streams.transfer(inputStream, stream);
        // hand out the backing array directly when it is exactly filled, avoiding a copy
        if (stream.getBackingArray().length == stream.size()) {
          // The stream is local to this lambda, so handing out its backing array leaves the caller
          // as its sole holder.
          return Result.ok(stream.getBackingArray());
        } else {
          return Result.ok(stream.toByteArray());
        }
      }
    }));

  }

  public static Result<byte[], DSErr> readBytes(DataSource ds, Id id) {

    // The read runs inside its own transaction, so the Id overload needs no transaction from the
    // caller.
    return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, dsT -> readBytes(dsT, id));

  }

  public static Result<byte[], DSErr> readBytes(DataSourceTransaction dsT, Path path) {
    return dsT.getAbstraction(DSPathRead.class).ifOk(dsT$I -> dsT$I.read(path, inputStream -> {
      {


        // Same sizing and copy-avoidance as the Id read above.
        final int size = inputStream.available() > 0? inputStream.available(): 4 * 1024;

        final Streams.ByteArrayOutputStream stream = new Streams.ByteArrayOutputStream(size);

        Streams.transfer(inputStream, stream);
        // hand out the backing array directly when it is exactly filled, avoiding a copy
        if (stream.getBackingArray().length == stream.size()) {
          return Result.ok(stream.getBackingArray());
        } else {
          return Result.ok(stream.toByteArray());
        }
      }
    }));

  }

  public static Result<byte[], DSErr> readBytes(DataSource ds, Path path) {

    return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, dsT -> readBytes(dsT, path));

  }

  public static Result<Integer, DSErr> readBytes(DataSourceTransaction dsT, Id id, byte[] buffer,
      int offset, int length) {
    // Makes a single read call on the stream, so the count may be below length, or -1 at end of
    // stream, following the InputStream contract; callers needing all bytes must loop.
    return dsT.getAbstraction(DSIdRead.class).ifOk(dsT$I -> dsT$I.read(id, input -> Result
        .ok(input.read(buffer, offset, length))));
  }

  public static Result<None, DSErr> writeBytes(DSHandle handle, Id id, byte[] buffer) {
    // Same dispatch as the Id read, including the pool lookup by the Id's data-source id.
    return Lang.match(handle, Lang.unmatched(i -> unsupportedInstance(handle)),
        Lang.is(DataSourceTransaction.class, dsT -> writeBytes(dsT, id, buffer)),
        Lang.is(DelegateDataSourceTransaction.class, dsTD -> writeBytes(dsTD.getDataSourceTransaction(), id, buffer)),
        Lang.is(DataSource.class, ds -> writeBytes(ds, id, buffer)),
        Lang.is(DelegateDataSource.class, dsD -> writeBytes(dsD.getDataSource(), id, buffer)),
        Lang.is(DataSourcePool.class, dsP -> dsP.get(id.getDataSourceId()).ifOk(ds -> writeBytes(ds, id, buffer))),
        Lang.is(DelegateDataSourcePool.class, dsPD -> writeBytes(dsPD.getDataSourcePool(), id, buffer)));
  }

  public static Result<None, DSErr> writeBytes(DSHandleLocal handle, Path path, byte[] buffer) {
    return Lang.match(handle, Lang.unmatched(i -> unsupportedInstance(handle)),
        Lang.is(DataSourceTransaction.class, dsT -> writeBytes(dsT, path, buffer)),
        Lang.is(DelegateDataSourceTransaction.class, dsTD -> writeBytes(dsTD.getDataSourceTransaction(), path, buffer)),
        Lang.is(DataSource.class, ds -> writeBytes(ds, path, buffer)),
        Lang.is(DelegateDataSource.class, dsD -> writeBytes(dsD.getDataSource(), path, buffer)));
  }

  public static Result<None, DSErr> writeBytes(DataSourceTransaction dsT, Id id, byte[] buffer) {
    // For a null buffer the length is taken as 0 to avoid touching buffer.length; the
    // five-argument overload then deletes instead of writing.
    return writeBytes(dsT, id, buffer, 0, buffer == null ? 0 : buffer.length);
  }

  public static Result<None, DSErr> writeBytes(DataSourceTransaction dsT, Path path,
      byte[] buffer) {
    return writeBytes(dsT, path, buffer, 0, buffer == null ? 0 : buffer.length);
  }

  public static Result<None, DSErr> writeBytes(DataSource ds, Path path, byte[] buffer) {
    // Calls the five-argument form directly, so a null buffer here also deletes, inside the new
    // transaction.
    return DS.executeTransaction(ds, DataSource.IsolationLevel.Default,
        dsT -> writeBytes(dsT, path, buffer, 0, buffer == null ? 0 : buffer.length));
  }

  public static Result<None, DSErr> writeBytes(DataSource ds, Id id, byte[] buffer) {
    return DS.executeTransaction(ds, DataSource.IsolationLevel.Default,
        dsT -> writeBytes(dsT, id, buffer, 0, buffer == null ? 0 : buffer.length));
  }

  public static Result<None, DSErr> writeBytes(DataSourceTransaction dsT, Id id, byte[] buffer,
      int offset, int length) {
    // a null buffer deletes the entry
    if (buffer == null) {
      // Nothing is written in this case; the result is whatever the delete abstraction reports.
      return dsT.getAbstraction(DSIdDelete.class).ifOk(dsT$I -> dsT$I.delete(id));

    }
    return dsT.getAbstraction(DSIdWrite.class).ifOk(dsT$I -> dsT$I.write(id, out -> {
      // Only the slice from offset of length bytes is written; Result.none() marks success once
      // the write returns.
      out.write(buffer, offset, length);
      return Result.none();
    }));

  }

  public static Result<None, DSErr> writeBytes(DataSourceTransaction dsT, Path path,
      byte[] buffer, int offset, int length) {
    // a null buffer deletes the entry
    if (buffer == null) {
      // As with the Id form, a null buffer only deletes the entry at this path.
      return dsT.getAbstraction(DSPathDelete.class).ifOk(dsT$I -> dsT$I.delete(path));

    }
    return dsT.getAbstraction(DSPathWrite.class).ifOk(dsT$I -> dsT$I.write(path, out -> {
      out.write(buffer, offset, length);
      return Result.none();
    }));

  }

}
