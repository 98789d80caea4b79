/*
 * Static helpers for data sources: running transactions with bounded retries on throttle errors,
 * resolving ids and parents, hashing stored content, mapping exceptions to DSErr, and wrapping
 * sources. executeTransaction is the common entry point. The helpers that open their own
 * transaction go through it, and UndestroyableDataSource routes its execute through it as well.
 * asDataSource builds an in-memory source over a copied DTO list; its single transaction answers
 * queries by running applyFilter and then applySorting. The deprecated delegate classes rewrite
 * queries on the way in, and DTOs and abstractions on the way out, through overridable pipe hooks
 * that the newId, pipeField and pipeAbstraction factories override.
 */
package std.datasource;

import io.IOErr;
import io.Streams;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Function;
import std.HashCalculator;
import std.None;
import std.Panic;
import std.Result;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;

public class DS extends DSStatic12Access {
	/**
	 * Throwing here means that even a reflective constructor call yields no instance.
	 */
	private DS() {
		throw new InternalError();
	}

	/**
	 * Counts retries after the first attempt, so txUse runs at most four times.
	 */
	static final int MAX_RETRIES = 3;
	/**
	 * Caps a single sleep, so the total waiting stays at or below 3 × 10 s = 30 s.
	 */
	static final long MAX_WAIT_MS = 10000;

	/**
	 * Runs txUse once, then re-runs it while the result is an error, up to MAX_RETRIES times,
	 * sleeping the throttle wait before each run. It stops early when the error is not a retryable
	 * throttle or the thread is interrupted, and in every case returns the last result. Because
	 * txUse may be applied several times, it should not rely on running only once.
	 */
	public static <T> Result<T, DSErr> executeTransaction(DataSource ds, DataSource.IsolationLevel isolationLevel,
			Function<Result<T, DSErr>, DataSourceTransaction> txUse) {
		Result<T, DSErr> rv = ds.execute(isolationLevel, txUse);
		for (int i = 0; i < MAX_RETRIES && rv.hasErr(); i++) {
			long waitMs = getThrottleWait(rv.getErr());
			if (waitMs < 0) {
				break;
			}
			try {
				Thread.sleep(waitMs);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for callers and returns the last error instead of
				// retrying.
				Thread.currentThread().interrupt();
				break;
			}
			rv = ds.execute(isolationLevel, txUse);
		}
		return rv;
	}

	/**
	 * The time to wait before a retry, or -1 when the error is no throttle with a retry time.
	 */
	static long getThrottleWait(DSErr err) {
		// Only a ServiceUnavailable error whose cause is a DSDownErr can be retried; any other
		// error ends the retry loop.
		if (err.getType() != DSErr.DSErrType.ServiceUnavailable || !err.getCauseErr().isPresent()
				|| !(err.getCauseErr().get() instanceof DSErr.DSDownErr)) {
			return -1;
		}
		DSErr.DSDownErr down = (DSErr.DSDownErr) err.getCauseErr().get();
		// The cause must be a throttle with a specified downtime and a non-negative retry time; a
		// retry time of 0 leads to an immediate retry.
		if (down.getType() != DSErr.DSDownErrType.Throttle || down.isDowntimeUnspecified() || down.getRetryIn() < 0) {
			return -1;
		}
		// Converts retryIn from its own unit to milliseconds and caps the result, e.g. 30 SECONDS
		// → 30000 ms → 10000, while 500 MILLISECONDS stays 500.
		return Math.min(MAX_WAIT_MS, TimeUnit.MILLISECONDS.convert(down.getRetryIn(), down.getRetryTimeUnit()));
	}

	/**
	 * The returned source ignores destroy and adds throttle retries to every execute.
	 */
	public static <T extends DataSource & Destroyable> DataSource undestroyable(T ds) {
		return new UndestroyableDataSource<>(ds);
	}

	public static Result<Id, DSErr> getParent(DataSourcePool dataSources, Id id) {
		// Any lookup error is passed on unchanged; otherwise the DTO's parent id field is read.
		return get(dataSources, id).ifOk(dto -> dto.get(DTParentId.class));
	}

	/**
	 * Tries the display name, then the path's name, then the last id segment; only the last step
	 * reads its field without a default.
	 */
	public static String getReadableName(DTO dto) {
		String displayName = dto.get(DTDisplayName.class, null);
		if (displayName != null)
			return displayName;

		Path path = dto.get(DTPath.class, null);
		if (path != null)
			return path.getName();

		return dto.get(DTId.class).get().getLastSegment();
	}

	public static Result<Id, DSErr> resolveId(String dataSourceId, DataSourceTransaction tx, Path p) {
		// With DSPathId the id is computed from the path without any lookup; otherwise a query
		// that projects only DTId fetches it. The caller supplies dataSourceId because the
		// transaction exposes none.
		if (tx.getAbstraction(DSPathId.class).isOk()) {
			return Result.ok(p.toId(dataSourceId));
		}

		return DS.get(tx, DSQuery.ProjectionBuilder.select(DTId.class), p)
			.ifOk(dto -> dto.get(DTId.class));
	}

	public static Result<Id, DSErr> resolveId(DataSource ds, Path p) {
		// Same as the transaction variant, but it opens its own retried transaction and takes the
		// id from ds.getId().
		return executeTransaction(ds, DataSource.IsolationLevel.Default, tx -> {
			if (tx.getAbstraction(DSPathId.class).isOk()) {
				return Result.ok(p.toId(ds.getId()));
			}

			return DS.get(tx, DSQuery.ProjectionBuilder.select(DTId.class), p)
					 .ifOk(dto -> dto.get(DTId.class));
		});
	}

	public static Result<Capabilities, DSErr> getCapabilities(DataSource ds) {
		// Fails with the abstraction error when the source offers no DSQuery.
		return executeTransaction(ds, DataSource.IsolationLevel.Default, tx ->
			tx.getAbstraction(DSQuery.class).ifOk(q ->
				q.getCapabilities()));
	}

	@Deprecated
	public static DataSource newId(DataSource dataSource, String id) {
		// Only getId changes; everything else passes through the identity pipe hooks.
		return new DelegateDataSourceInternal(dataSource) {
			@Override
			public String getId() {
				return id;
			}
		};
	}

	@Deprecated
	public static <T, F extends Field<T>> DataSource pipeField(DataSource dataSource, Class<F> fieldType, Function<T, T> querySub, Function<T, T> resultSub) {
		return new DelegateDataSourceInternal(dataSource) {
			@Override
			protected DSQuery.Filter pipeFilter(DSQuery.Filter filter) {
				// querySub rewrites filter values of fieldType on the way in, and resultSub
				// rewrites the same field in the returned DTOs.
				return filter.replaceAll(fieldType, querySub);
			}

			@Override
			protected DTO pipeDTO(DTO dto) {
				DTO rv = super.pipeDTO(dto);
				rv = rv.replaceFieldValue(getId(), fieldType, resultSub);

				// patch path ...
				Path path = rv.get(DTPath.class, null);

				// A DTO at the root path loses its parent path and parent id; a missing path never
				// equals the root, so such DTOs keep both fields.
				if (Path.getRoot().equals(path)) {
					rv = rv.removeField(DTParentPath.class, DTParentId.class);
				}
				return rv;
			}
		};
	}

	@Deprecated
	public static <T> DataSource pipeAbstraction(DataSource dataSource, Class<T> clazz, Function<T, T> querySub) {
		return new DelegateDataSourceInternal(dataSource) {
			@Override
			protected <X> X pipeNonDTO(Class<X> clazz2, X abstraction) {
				// Identity comparison, so only the exact class is substituted and subtypes pass
				// through.
				if (clazz2 == clazz) {
					return (X) querySub.apply((T) abstraction);
				}
				return super.pipeNonDTO(clazz2, abstraction);
			}
		};
	}

	public static <T> Iterator<T> iteratorFrom(List<T> list) {
		return new DSStatic00PublicDeclarations.ListIterator<T>(list);
	}

	public static DSErr mapDSErr(Throwable t, String msg) {
		return mapDSErr(t, msg, null, null);
	}

	/**
	 * Three cases: with no throwable the result is a ProtocolError carrying msg; a
	 * FileNotFoundException is classified by DSErr.auto; any other throwable becomes a channel I/O
	 * error wrapping IOErr. The id and path are set only when non-null.
	 */
	public static DSErr mapDSErr(Throwable t, String msg, String dataSourceId, Path p) {
		if (t == null) {
			DSErr rv = new DSErr(DSErr.DSErrType.ProtocolError, msg);
			if (dataSourceId != null) {
				rv.setDataSourceId(dataSourceId);
			}
			if (p != null) {
				rv.setPath(p);
			}
			return rv;
		} else if (t instanceof FileNotFoundException) {
			final DSErr dsErr = DSErr.auto(t);
			if (dataSourceId != null) {
				dsErr.setDataSourceId(dataSourceId);
			}
			if (p != null) {
				dsErr.setPath(p);
			}
			return dsErr;
		}
		DSErr rv = DSErr.channelIoErr(msg, IOErr.fromException(t));
		if (dataSourceId != null) {
			rv.setDataSourceId(dataSourceId);
		}
		if (p != null) {
			rv.setPath(p);
		}
		return rv;
	}

	public static Result<None, DSErr> addRoot(DataSource dataSource, DataSource.IsolationLevel isolationLevel, Path p) {
		// Fails when the transaction offers no DSPathTransactionRoot.
		return executeTransaction(dataSource, isolationLevel, tx ->
				tx.getAbstraction(DSPathTransactionRoot.class)
						.ifOk(dspath -> dspath.addRoot(p)));
	}

	public static Result<String, DSErr> getHash(DataSourceTransaction tx, Path p, HashCalculator.HashAlgorithm algorithm) {
		// Streams the content at p into a hashing stream over a NullOutputStream and reads the
		// hash string only after finish. The close in finally runs even when transfer throws.
		return tx.getAbstraction(DSPathRead.class).ifOk(dspath -> dspath.read(p, in -> {
			final Streams.HashingOutputStream nullOut = Streams.createHashingOutputStream(algorithm, new Streams.NullOutputStream());
			try {
				Streams.transfer(in, nullOut);
				nullOut.finish();
				return Result.ok(nullOut.getHashString());
			} finally {
				nullOut.close();
			}
		}));
	}

	public static Result<String, DSErr> getHash(DataSource ds, Path p, HashCalculator.HashAlgorithm algorithm) {
		// Opens its own retried transaction around the transaction variant.
		return executeTransaction(ds, DataSource.IsolationLevel.Default, tx -> DS.getHash(tx, p, algorithm));
	}

	public static Result<String, DSErr> getHash(DataSourceTransaction tx, Id id, HashCalculator.HashAlgorithm algorithm) {
		// Same as the path variant, but reads by id through DSIdRead.
		return tx.getAbstraction(DSIdRead.class).ifOk(dsid -> dsid.read(id, in -> {
			final Streams.HashingOutputStream nullOut = Streams.createHashingOutputStream(algorithm, new Streams.NullOutputStream());
			try {
				Streams.transfer(in, nullOut);
				nullOut.finish();
				return Result.ok(nullOut.getHashString());
			} finally {
				nullOut.close();
			}
		}));
	}

	public static Result<String, DSErr> getHash(DataSource ds, Id id, HashCalculator.HashAlgorithm algorithm) {
		return executeTransaction(ds, DataSource.IsolationLevel.Default, tx -> DS.getHash(tx, id, algorithm));
	}

	public static StaticDataSource asDataSource(String rootName, List<DTO> dtoSet) {
		// The copy keeps later changes to the caller's list out of this source.
		final List<DTO> nDtoSet = new ArrayList<>(dtoSet);
		return new StaticDataSource() {
			// A single transaction object serves every execute call and the source's own
			// getAbstraction. The isolation level is ignored and no retry is added.
			private final MyTx mTx = new MyTx();

			@Override
			public <T> Result<T, DSErr> getAbstraction(Class<T> clazz) {
				return this.mTx.getAbstraction(clazz);
			}

			@Override
			public String getId() {
				return rootName;
			}

			@Override
			public <T> Result<T, DSErr> execute(DataSource.IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> txUse) {
				return txUse.apply(this.mTx);
			}

			class MyTx implements DataSourceTransaction {
				private final DSQuery mDSQuery = new DSQuery() {
					@Override
					public Result<Capabilities, DSErr> getCapabilities() {
						return mCapabilities;
					}

					@Override
					public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> iteratorUse) {
						// Filtering happens before the grouping check, so a grouped query is
						// rejected only after the filter has run.
						List<DTO> baseSet = applyFilter(nDtoSet, query.getFilter());
						if (query.getGrouping().getGroupingFields().size() > 0) {
							return Result.err(DSErr.invalidQuery(query));
						}

						// Sorts the filtered copy in place; nDtoSet keeps its original order.
						applySorting(baseSet, query.getSorting());

						return iteratorUse.apply(iteratorFrom(baseSet));
					}
				};
				/**
				 * Declares only the filter-by-id query as guaranteed. getCapabilities reads this
				 * field at call time, so declaring it after mDSQuery does no harm.
				 */
				private final Result<Capabilities, DSErr> mCapabilities = Result.ok(Capabilities.CapabilitiesBuilder.declare().addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class))).create());

				@Override
				@SuppressWarnings("unchecked")
				public <T> Result<T, DSErr> getAbstraction(Class<T> clazz) {
					// Only DSQuery is offered; every other class gets an invalid-abstraction
					// error.
					if (clazz == DSQuery.class) {
						return Result.ok((T) mDSQuery);
					}
					return Result.err(DSErr.invalidAbstraction(clazz));
				}
			}
		};
	}

	private static void applySorting(List<DTO> dtoSet, DSQuery.Sorting sorting) {
		// Collections.sort is stable. Directives are tried in order, and the first one that does
		// not compare equal decides.
		Collections.sort(dtoSet, (o1, o2) -> {
			for (DSQuery.SortingDirective sortingDirective : sorting.getSortings()) {
				Object lhs, rhs;
				switch (sortingDirective.getDirection()) {
					case Ascending:
						lhs = o1.get(sortingDirective.getType(), null);
						rhs = o2.get(sortingDirective.getType(), null);
						break;
					case Descending:
						// Descending swaps the operands, which also flips the null rule below:
						// entries missing the field end up last instead of first.
						lhs = o2.get(sortingDirective.getType(), null);
						rhs = o1.get(sortingDirective.getType(), null);
						break;
					default:
						throw new Panic();
				}

				// both missing: equal for this directive
				if (lhs == null && rhs == null) {
					continue;
				}
				// entries missing the field sort first
				if (lhs != null && rhs == null) {
					return 1;
				}
				if (lhs == null) {
					return -1;
				}


				// When either value is not Comparable, the directive counts as equal and the next
				// one is tried.
				if (lhs instanceof Comparable && rhs instanceof Comparable) {
					int rv = ((Comparable) lhs).compareTo(rhs);
					if (rv == 0) {
						continue;
					}
					return rv;
				}
			}
			return 0;
		});
	}

	/**
	 * Returns a new list with the matching DTOs in input order.
	 */
	private static List<DTO> applyFilter(List<DTO> dtoSet, DSQuery.Filter filter) {
		final ArrayList<DTO> rv = new ArrayList<>();

		// Slot i is non-null when directive i hit for the current DTO. Only null-ness is read, and
		// the slots are cleared for each DTO.
		final DTO[] stack = new DTO[filter.getDirectives().size()];
		// An empty directive list keeps every DTO. Otherwise the directives are combined from left
		// to right, each through the connector of the directive before it.
		nextDto:
		for (DTO dto : dtoSet) {
			Arrays.fill(stack, null);
			DSQuery.FilterConnector lastFilter = null;
			boolean matched = true;
			for (int i = 0; i < filter.getDirectives().size(); i++) {
				final DSQuery.FilterDirective<?> filterDirective = filter.getDirectives().get(i);
				// A DTO lacking the field never hits, not even for IsNot.
				Object ivalue = dto.get(filterDirective.getType(), null);
				if (ivalue != null) {
					switch (filterDirective.getComparator()) {
						case Is:
							if (ivalue.equals(filterDirective.getValue())) {
								stack[i] = dto;
							}
							break;
						case IsNot:
							if (!ivalue.equals(filterDirective.getValue())) {
								stack[i] = dto;
							}
							break;
						case IsLargerThan:
							// Uses a raw compareTo against the directive value, so a
							// non-Comparable field value never matches.
							if (ivalue instanceof Comparable && ((Comparable) ivalue).compareTo(filterDirective.getValue()) > 0) {
								stack[i] = dto;
							}
							break;
						case IsSmallerThan:
							if (ivalue instanceof Comparable && ((Comparable) ivalue).compareTo(filterDirective.getValue()) < 0) {
								stack[i] = dto;
							}
							break;
						default:
							throw new Panic("not implemented");
					}
				}
				// combine this directive's result with the result so far, through the previous
				// directive's connector, from left to right
				final boolean hit = stack[i] != null;
				// No precedence applies. For directives A (connector Or), B (connector And) and C,
				// the result is (A || B) && C, and the last directive's connector is never used.
				if (lastFilter == null) {
					matched = hit;
				} else {
					switch (lastFilter) {
						case And:
							matched = matched && hit;
							break;
						case AndNot:
							matched = matched && !hit;
							break;
						case Or:
							matched = matched || hit;
							break;
						default:
							throw new Panic("logic failure");
					}
				}
				lastFilter = filterDirective.getConnector();
			}
			if (!matched) {
				continue nextDto;
			}
			rv.add(dto);
		}
		return rv;
	}

	/**
	 * The delegate is never destroyed through this wrapper; destroy only logs.
	 */
	private static class UndestroyableDataSource<T extends Destroyable & DataSource> implements DataSource, Destroyable {
		private final T mDelegate;

		public UndestroyableDataSource(T ds) {
			this.mDelegate = ds;
		}

		@Override
		public <T1> Result<T1, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T1, DSErr>, DataSourceTransaction> txUse) {
			return DS.executeTransaction(mDelegate, isolationLevel, txUse);
		}

		@Override
		public String getId() {
			return mDelegate.getId();
		}

		@Override
		public void destroy() {
			LoggerFactory.getLogger(getClass()).info("destruction of {} not allowed", mDelegate);
		}

		@Override
		public String toString() {
			return mDelegate.toString();
		}
	}

	/**
	 * Forwards each call to the wrapped iterator. revalidate re-wraps the result in the base
	 * class, so a subclass must override it to keep its own type.
	 */
	static class DelegateIterator<T> implements Iterator<T> {

		private final Iterator<T> mDelegate;

		public DelegateIterator(Iterator<T> delegate) {
			this.mDelegate = delegate;
		}

		@Override
		public Result<T, DSErr> getCurrent() {
			return mDelegate.getCurrent();
		}

		@Override
		public Result<Long, DSErr> getSizeHint() {
			return mDelegate.getSizeHint();
		}

		@Override
		public Result<Long, DSErr> move(long position) {
			return mDelegate.move(position);
		}

		@Override
		public Result<Iterator<T>, DSErr> revalidate() {
			Result<Iterator<T>, DSErr> rv = mDelegate.revalidate();
			if (rv.hasErr()) {
				return Result.castErr(rv);
			}
			return Result.ok(new DelegateIterator<T>(rv.get()));
		}

	}

	@Deprecated
	static class DelegateDataSourceTransactionInternal implements DataSourceTransaction {

		private final DataSourceTransaction mTransaction;
		final DelegateDataSourceInternal mParent;

		public DelegateDataSourceTransactionInternal(DelegateDataSourceInternal parent, DataSourceTransaction tx) {
			this.mTransaction = tx;
			this.mParent = parent;
		}

		@Override
		public <T> Result<T, DSErr> getAbstraction(Class<T> clazz) {
			if (clazz == DSQuery.class) {
				Result<DSQuery, DSErr> qRes = mTransaction.getAbstraction(DSQuery.class);
				if (qRes.hasErr()) {
					return Result.castErr(qRes);
				}
				DSQuery q = qRes.get();
				return Result.ok((T) new DSQuery() {
					@Override
					public Result<Capabilities, DSErr> getCapabilities() {
						return q.getCapabilities();
					}

					@Override
					public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> iteratorUse) {
						class MyPipingDelegateIterator extends DelegateIterator<DTO> {
							public MyPipingDelegateIterator(Iterator<DTO> delegate) {
								super(delegate);
							}

							@Override
							public Result<DTO, DSErr> getCurrent() {
								Result<DTO, DSErr> rv = super.getCurrent();
								if (rv.isOk()) {
									// Errors pass through unchanged; only successful DTOs are
									// piped.
									return Result.ok(mParent.pipeDTO(rv.get()));
								} else {
									return rv;
								}
							}

							@Override
							public Result<Iterator<DTO>, DSErr> revalidate() {
								// Re-wraps the revalidated iterator so that piping survives
								// revalidation.
								return super.revalidate().ifOk(v -> Result.ok(new MyPipingDelegateIterator(v)));
							}
						}

						return q.withEntries(mParent.pipeQuery(query), iterator -> iteratorUse.apply(new MyPipingDelegateIterator(iterator)));
					}
				});
			}
			return this.mTransaction.getAbstraction(clazz);
		}

	}

	@Deprecated
	static class DelegateDataSourceInternal implements DataSource {
		private final DataSource mDelegate;

		public DelegateDataSourceInternal(DataSource delegate) {
			this.mDelegate = delegate;
		}

		@Override
		public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> txUse) {
			// Every abstraction the wrapped transaction yields, including the piping DSQuery, then
			// passes through pipeNonDTO. Errors pass through unchanged, and no throttle retry is
			// added here.
			return mDelegate.execute(isolationLevel, tx -> txUse.apply(new DelegateDataSourceTransactionInternal(this, tx) {
				@Override
				public <T> Result<T, DSErr> getAbstraction(Class<T> clazz) {
					Result<T, DSErr> preRV = super.getAbstraction(clazz);
					if (preRV.isOk()) {
						return Result.ok(mParent.pipeNonDTO(clazz, preRV.get()));
					}
					return preRV;
				}
			}));
		}

		protected DSQuery.Query pipeQuery(DSQuery.Query query) {
			// Rebuilds the query from its piped parts; limit and page size are copied unchanged.
			return DSQuery.Query.create(pipeProjection(query.getProjection()),
				pipeFilter(query.getFilter()),
				pipeSorting(query.getSorting()),
				pipeGrouping(query.getGrouping()),
				query.getLimit(),
				query.getPageSize());
		}

		@Override
		public String getId() {
			return mDelegate.getId();
		}

		/**
		 * The default hooks return their input, so subclasses override only the steps they
		 * rewrite.
		 */
		protected DTO pipeDTO(DTO preRV) {
			return preRV;
		}

		protected DSQuery.Filter pipeFilter(DSQuery.Filter filter) {
			return filter;
		}

		protected DSQuery.Grouping pipeGrouping(DSQuery.Grouping grouping) {
			return grouping;
		}

		protected <T> T pipeNonDTO(Class<T> clazz, T value) {
			return value;
		}

		protected DSQuery.Projection pipeProjection(DSQuery.Projection projection) {
			return projection;
		}

		protected DSQuery.Sorting pipeSorting(DSQuery.Sorting sorting) {
			return sorting;
		}

	}
}
