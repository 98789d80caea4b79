/*
 * Static read overloads stream a stored blob, addressed by Id or Path, either into an OutputStream
 * or into a caller-supplied consumer. The handle-typed overloads use Lang.match to dispatch on the
 * handle's concrete kind, unwrapping delegate wrappers to their inner object, and return
 * unsupportedInstance for any other kind. DataSource overloads open a Default-isolation
 * transaction through DS.executeTransaction, while transaction overloads read inside the caller's
 * transaction. Pool reads by Id try the pool cache first and may fill it from a remote source.
 * Errors are tagged with the failed id, path or data source id before being returned.
 */
package std.datasource;

import io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.implementations.DataSourceCache;

class DSStatic06Read extends DSStatic05Mkdirs {

	/**
	 * Each branch turns out into a consumer that returns the byte count from Streams.transfer, so
	 * the Long result is the number of bytes copied. Delegate kinds are unwrapped and handled
	 * exactly like their inner object.
	 */
	public static Result<Long, DSErr> read(final DSHandle handle, final Id id, final OutputStream out) {
		return Lang.match(handle, Lang.<Result<Long, DSErr>>unmatched(o -> unsupportedInstance(handle)),
			Lang.is(DataSourceTransaction.class,
				(final DataSourceTransaction t) ->read(t, id, in -> Result.ok(Streams.transfer(in, out)))),
			Lang.is(DelegateDataSourceTransaction.class,
				(final DelegateDataSourceTransaction t) ->read(t.getDataSourceTransaction(), id, in -> Result.ok(Streams.transfer(in, out)))),

			Lang.is(DataSource.class,
				(final DataSource s) ->read(s, id, in -> Result.ok(Streams.transfer(in, out)))),
			Lang.is(DelegateDataSource.class,
				(final DelegateDataSource s) ->read(s.getDataSource(), id, in -> Result.ok(Streams.transfer(in, out)))),

			Lang.is(DataSourcePool.class,
				(final DataSourcePool p) ->read(p, id, in -> Result.ok(Streams.transfer(in, out)))),
			Lang.is(DelegateDataSourcePool.class,
				(final DelegateDataSourcePool p) ->read(p.getDataSourcePool(), id, in -> Result.ok(Streams.transfer(in, out))))
		);
	}

	/**
	 * There is no pool branch here, so a pool handle falls through to unsupportedInstance. The
	 * DataSource branches pass out straight to the Path/OutputStream overload instead of wrapping
	 * it in a consumer.
	 */
	public static Result<Long, DSErr> read(final DSHandleLocal dsHandleLocal, final Path path, final OutputStream out) {
		return Lang.match(dsHandleLocal, Lang.<Result<Long, DSErr>>unmatched(o -> unsupportedInstance(dsHandleLocal)),
			Lang.is(DataSourceTransaction.class,
				(final DataSourceTransaction t) ->read(t, path, in -> Result.ok(Streams.transfer(in, out)))),
			Lang.is(DelegateDataSourceTransaction.class,
				(final DelegateDataSourceTransaction t) ->read(t.getDataSourceTransaction(), path, in -> Result.ok(Streams.transfer(in, out)))),

			Lang.is(DataSource.class,
				(final DataSource s) ->read(s, path, out)),
			Lang.is(DelegateDataSource.class,
				(final DelegateDataSource s) ->read(s.getDataSource(), path, out))
		);
	}

	/**
	 * Unlike the Path form below, this Id dispatch includes pools, so pool reads go through the
	 * cache logic.
	 */
	public static <T> Result<T, DSErr> read(final DSHandle handle, final Id id, final ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
		return Lang.match(handle, Lang.<Result<T, DSErr>>unmatched(o -> unsupportedInstance(handle)),
			Lang.is(DataSourceTransaction.class,
				(final DataSourceTransaction t) ->read(t, id, consumer)),
			Lang.is(DelegateDataSourceTransaction.class,
				(final DelegateDataSourceTransaction t) ->read(t.getDataSourceTransaction(), id, consumer)),

			Lang.is(DataSource.class,
				(final DataSource s) ->read(s, id, consumer)),
			Lang.is(DelegateDataSource.class,
				(final DelegateDataSource s) ->read(s.getDataSource(), id, consumer)),

			Lang.is(DataSourcePool.class,
				(final DataSourcePool p) ->read(p, id, consumer)),
			Lang.is(DelegateDataSourcePool.class,
				(final DelegateDataSourcePool p) ->read(p.getDataSourcePool(), id, consumer))
		);
	}

	/**
	 * Pools are not matched, so a DataSourcePool or DelegateDataSourcePool handle yields
	 * unsupportedInstance.
	 */
	public static <T> Result<T, DSErr> read(final DSHandle handle, final Path path, final ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
		return Lang.match(handle, Lang.<Result<T, DSErr>>unmatched(o -> unsupportedInstance(handle)),
			Lang.is(DataSourceTransaction.class,
				(final DataSourceTransaction t) ->read(t, path, consumer)),
			Lang.is(DelegateDataSourceTransaction.class,
				(final DelegateDataSourceTransaction t) ->read(t.getDataSourceTransaction(), path, consumer)),

			Lang.is(DataSource.class,
				(final DataSource s) ->read(s, path, consumer)),
			Lang.is(DelegateDataSource.class,
				(final DelegateDataSource s) ->read(s.getDataSource(), path, consumer))
		);
	}






	/*
	 * Read Path
	 */
	public static Result<Long, DSErr> read(final DataSource source, final Path path, final OutputStream out) {
		// If the transaction has no DSPathRead abstraction, that getAbstraction error is returned,
		// tagged with the data source id and the path.
		return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSPathRead.class).ifOk(r -> r.read(path, in -> Result.ok(Streams.transfer(in, out))))).ifErr(e -> Result.err(e.setFailedDataSourceId(source.getId()).setFailedPath(path)));
	}

	public static Result<Long, DSErr> read(final DataSource ds, final DTO dto, final OutputStream out) {
		// The DTO must provide a DTPath abstraction; if it does not, that error is returned
		// without any read being attempted.
		final Result<DTPath, DSErr> rPath = dto.getAbstraction(DTPath.class);
		if (rPath.hasErr()) return Result.err(rPath);
		else return read(ds, rPath.get().getValue(), out).ifErr(e -> Result.err(e.setFailedPath(rPath.get().getValue()).setFailedDataSourceId(ds.getId())));
	}

	public static <T> Result<T, DSErr> read(final DataSource source, final Id id, final ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
		// The read runs in its own transaction, so the stream is consumed before that transaction
		// ends.
		return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t->t.getAbstraction(DSIdRead.class).ifOk(r -> r.read(id, consumer))).ifErr(e -> Result.err(e.setFailedId(id).setFailedDataSourceId(source.getId())));
	}


	public static <T> Result<T, DSErr> read(final DataSourcePool pool, final Id id, final ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
		final Optional<DataSource> optCache = pool.getCache();
		if (optCache.isPresent()) {
			// A cache hit is returned immediately. A cache error is also returned, tagged with the
			// id, unless it is ResourceNotFound; only that error type falls through to the real
			// source.
			final Result<T, DSErr> rValue = DataSourceCache.readBlob(optCache.get(), id, consumer);
			if (rValue.isOk() || rValue.hasErr() && rValue.getErr().getType() != DSErr.DSErrType.ResourceNotFound) return rValue.ifErr(e -> Result.err(e.setFailedId(id)));
		}

		// The source is looked up by id, and the error message reports id.getDataSourceId().
		final Optional<DataSource> optSource = pool.getDataSource(id);
		if (!optSource.isPresent()) return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '" + id.getDataSourceId() + "'"));
		// a remote source is copied into the cache first, then read from there
		if (optCache.isPresent() && DS.executeTransaction(optSource.get(), DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSRemote.class)).isOk()) {
			// The source is treated as remote only when its transaction exposes DSRemote.
			// writeBlob supplies a writer r, and the nested read copies the source blob into r.
			final Result<Long, DSErr> rCacheUpdate = DataSourceCache.writeBlob(optCache.get(), id, r -> read(optSource.get(), id, in -> Result.ok(Streams.transfer(in, r))));
			// After a successful copy, the blob is read back from the cache. If the copy fails,
			// the error is only logged and control falls through to a direct read, so the caller
			// still receives the data.
			if (rCacheUpdate.isOk()) {
				return DataSourceCache.readBlob(optCache.get(), id, consumer).ifErr(e -> Result.err(e.setFailedId(id)));
			} else rCacheUpdate.logErr();
		}
		// A direct read happens when there is no cache, when the source is not remote, or when the
		// cache update failed.
		return read(optSource.get(), id, consumer).ifErr(e -> Result.err(e.setFailedId(id)));
	}

	/**
	 * No transaction is opened here; the read runs in the caller's transaction and leaves its
	 * lifecycle to the caller. Only the id is added to an error, not the data source id.
	 */
	public static <T> Result<T, DSErr> read(final DataSourceTransaction transaction, final Id id, final ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
		return transaction.getAbstraction(DSIdRead.class).ifOk(r -> r.read(id, consumer)).ifErr(e -> Result.err(e.setFailedId(id)));
	}


	/*
	 * Read Path
	 */
	public static <T> Result<T, DSErr> read(final DataSource source, final Path path, final ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
		return DS.executeTransaction(source, DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSPathRead.class).ifOk(r -> r.read(path, consumer))).ifErr(e -> Result.err(e.setFailedPath(path).setFailedDataSourceId(source.getId())));
	}

	public static <T> Result<T, DSErr> read(final DataSourceTransaction transaction, final Path path, final ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
		// Like the Id form, this adds only the path to an error.
		return transaction.getAbstraction(DSPathRead.class).ifOk(r -> r.read(path, consumer)).ifErr(e -> Result.err(e.setFailedPath(path)));
	}
}
