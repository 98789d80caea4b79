/*
 * Checks whether a DataSource keeps the generic contract and records every finding in a CTSReport.
 * validate first probes corner cases with a random id that should not exist, then with the root
 * entry and with iterator revalidation. If those probes left no errors, it walks the tree from the
 * empty root id. The walk checks each entry's projections, id and path consistency, child queries
 * on non-directories, blob reads and sibling id uniqueness. The report is shared across all these
 * calls and also counts visited directories, visited files and bytes read, which
 * assertFilesAndFolders checks at the end.
 */
package std.datasource.cts.profiles;

import static io.Streams.transfer;
import static std.datasource.cts.queries.Queries.getMaster;

import io.Streams.NullOutputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import std.Err;
import std.Panic;
import std.RefObject;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSErr.DSErrType;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTEntryType.EntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.Capabilities.AvailabilityCategory;
import std.datasource.cts.CompatibilityTestSuite.CTSReport;
import std.datasource.cts.Profile;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * Implements basic behaviour for this profile type
 */
public abstract class ProfileBase implements Profile {

	@Override
	public CTSReport validate(DataSource dsds) {
		CTSReport r = new CTSReport(this);

		// implementation specific core tests (if any)
		validateCornerCases(r, dsds);
		// if there are no contract errors here, we are safe to go
		// further in here and assume that most things are working
		// properly
		if (r.hasErrors())
			return r;

		// The tree walk is only reached when the corner-case probes recorded no errors, so it can
		// rely on basic get, list and capability behaviour.
		validateListing(r, dsds);
		// This must run after the walk, because it reads the counters the walk filled through
		// r.visited and r.readBytes.
		assertFilesAndFolders(r);
		return r;
	}

	protected void validateListing(CTSReport r, DataSource dsds) {
		// The empty id of this data source stands for the root, so recursion starts at the top of
		// the tree.
		final Id parent = Id.createEmpty(dsds.getId());

		validateListingRecursive(r, dsds, parent);
	}

	/**
	 * to catch possible implementation errors where we are faking data sources to provide all capabilities
	 * we assert here, that all levels exist
	 */
	protected void assertFilesAndFolders(CTSReport r) {
		// Only entries that pass validateDTOContract are counted, so a zero here also covers trees
		// whose entries all failed that check.
		if (r.getVisitedDirectories() == 0)
			r.fail("no directories in data source");

		if (r.getVisitedFiles() == 0)
			r.fail("no files in data source");

		// Bytes are added only by the id-based read in validateBlobData, so a source without
		// guaranteed DSIdRead always ends with this failure.
		if (r.getReadBytes() == 0)
			r.fail("no blob bytes read from data source");
	}

	protected void validateCornerCases(CTSReport r, DataSource dsds) {
		// This local class cannot be known to any data source, so asking for it as an abstraction
		// must fail.
		class MyUnkownAbstraction {

		}

		// A random UUID under this source's id is used as a resource that should not exist.
		final Id my = Id.create(dsds.getId(), UUID.randomUUID().toString());

		Result<DTO, DSErr> getres = DS.get(dsds, my);

		// The further checks run only if get fails with ResourceNotFound; otherwise the helper has
		// already recorded the failure.
		if (expectResNotFoundErr(r, my, getres)) {

			Result<List<DTO>, DSErr> listres = DS.list(dsds, my);

			// Listing the unknown id must succeed with an empty list; a non-empty list or an error
			// is reported in the else branch below.
			if (listres.isOk() && listres.get().size() == 0) {
				// well, we do not know this resource, but at least did not get an error
				// this may happen on virutal file systems.
				// now assert some generic read-streaming stuff, too

				if (DS.getCapabilities(dsds).assertOk().get().hasDataSourceAbstraction(AvailabilityCategory.Guaranteed,
						DSIdRead.class)) {
					// Reading the unknown id through DSIdRead must also fail with
					// ResourceNotFound. The stream is drained into a NullOutputStream, so only the
					// byte count would come back. Any other outcome ends the probe here.
					if (!expectResNotFoundErr(r, my, dsds.execute(DataSource.IsolationLevel.None, trans -> trans
							.getAbstraction(DSIdRead.class).assertOk().get().read(my, stream -> {
								return Result.ok(transfer(stream, new NullOutputStream()));
							}))))

						return;
				} else {
					// this is ok. unknown rights. nothing to do
				}

				// this is the most recommended way to go, if you want to check the capabilities of your data source
				Result<Capabilities, DSErr> cap = DS.getCapabilities(dsds);

				// and query the abstractions that you need
				Result<? extends MyUnkownAbstraction, DSErr> abres = dsds.execute(
						DataSource.IsolationLevel.None, trans2 -> {

							// Asking for the unknown abstraction inside a transaction is expected
							// to fail with AbstractionNotAvailable.
							return trans2.getAbstraction(MyUnkownAbstraction.class);
				});


				if (abres.isOk()) {
					r.fail(
							"violating generic contract: data source states that it knows " + MyUnkownAbstraction.class);
					return;
				} else {
					// An error of any other type also breaks the contract, but the probe goes on
					// after reporting it.
					if (abres.getErr().getType() != DSErrType.AbstractionNotAvailable) {
						r.fail("violating generic contract: should return AbstractionNotAvailable but got "
								+ abres.getErr().getType(), abres.getErr());
					}
				}

				// as we have everything as a projection now, we can check, that DTPath returns us the ROOT_PATH
				if (cap.get().hasProjection(AvailabilityCategory.Guaranteed, DTPath.class)) {
					// now get the root entry by path, not by id (Path.getRoot())
					Result<DTO, DSErr> rootDto = DS.get(dsds, Path.getRoot());

					// This check runs only when DTPath is a guaranteed projection. The root looked
					// up by path must come back with at least its id and path.
					if (rootDto.hasErr()) {
						r.fail(
								"violating generic contract: getting the root-path ('/') should return a DTO containing at least the id and the path but failed",
								rootDto.getErr());
						return;
					}

					// the DTPath set must be equal to Path.getRoot()
					Path dtPath = rootDto.get().get(DTPath.class, null);
					// With null as the fallback, a missing projection shows up as null in the
					// checks below.
					Path dtParentPath = rootDto.get().get(DTParentPath.class, null);

					Id dtId = rootDto.get().get(DTId.class, null);
					Id dtParentId = rootDto.get().get(DTParentId.class, null);

					if (!Path.getRoot().equals(dtPath)) {
						r.fail("violating generic contract: expected: " + Path.getRoot() + " but got: " + dtPath);
						return;
					}

					// as it is root, parent path must be null
					if (dtParentPath != null) {
						r.fail("violating generic contract: expected: null but got: " + dtParentPath);
						return;
					}

					// as it is root, parent id must be null
					if (dtParentId != null) {
						r.fail("violating generic contract: expected: null but got: " + Path.getRoot());
						return;
					}

					// now check for dtid result non null, must have some id
					if (dtId == null) {
						r.fail("violating generic contract: id may not be null");
						return;
					}
				}
			// ok, now also assert, that all entries returned from getChildData have
			// a parent, and if getting the patent, the id is correctly set, the path
			// too and its a folder
			// here, its empty id / root dir

				Result<List<DTO>, DSErr> childlist = DS.list(dsds, Id.create(dsds.getId()));
					// The root is listed again, and the first child's DTParentId must resolve to a
					// directory with the root's shape. An empty root skips this check.
					if (childlist.isOk() && childlist.get().size() > 0) {
					Result<DTO, DSErr> getParent = DS.get(dsds, childlist.get().get(0).get(DTParentId.class, null));
					if (getParent.hasErr()) {
						r.fail("violating generic contract: unable to grab parent by id ", getParent.getErr());
						return;
					}

					EntryType pType = getParent.get().get(DTEntryType.class, null);
					Path pPath = getParent.get().get(DTPath.class, null);
					Path pParentPath = getParent.get().get(DTParentPath.class, null);

					Id pId = getParent.get().get(DTId.class, null);
					Id pParentId = getParent.get().get(DTParentId.class, null);

					if (pType != EntryType.Directory) {
						r.fail("violating generic contract: expected: " + EntryType.Directory + " but got: " + pType);
						return;
					}

					// if a path is given, it must be the root path
					if (pPath != null && !Path.getRoot().equals(pPath)) {
						r.fail("violating generic contract: expected: " + Path.getRoot() + " but got: " + pPath);
						return;
					}

					// as it is root, parent path must be null
					if (pParentPath != null) {
						r.fail("violating generic contract: expected: null but got: " + pParentPath);
						return;
					}

					// as it is root, parent id must be null
					if (pParentId != null) {
						r.fail("violating generic contract: expected: null but got: " + Path.getRoot());
						return;
					}

					// now check for dtid result non null, must have some id
					if (pId == null) {
						r.fail("violating generic contract: id may not be null");
						return;
					}
				}

					// now also assert iterator revalidate
					// using the root id (empty id)
					final RefObject<Boolean> check = new RefObject<>(false);
				// check becomes true only when every iterator assertion below passes. The
				// callbacks return Result.none, so failures show only in the report and in this
				// flag.
				dsds.execute(DataSource.IsolationLevel.Default, trans -> {

					// try to list as many results of root, expect that it works
					trans.getAbstraction(DSQuery.class).get().withEntries(DSQuery.Query.create(DSQuery.ProjectionBuilder.all(),
							DSQuery.FilterBuilder.declare().where(DTId.class).is(Id.createEmpty(dsds.getId())).finish(),
							DSQuery.SortingBuilder.none()), iterator -> {

								// move returns how many steps it actually took, so a root holding
								// at least one match must report exactly 1.
								Result<Long, DSErr> move = iterator.move(1);
						if (move.hasErr()) {
							r.fail("condition failed: listing on root-id failed", move.getErr());
							return Result.none();
						}

						if (move.get().intValue() != 1) {
									r.fail("condition failed: move expected to be 1 but was " + move.get());
							return Result.none();
						}

						Result<DTO, DSErr> getValue = iterator.getCurrent();
						if (getValue.hasErr()) {
							r.fail("violating generic contract: no dto ", getValue.getErr());
							return Result.none();
						}

						// Revalidation must give a new iterator; the old one must then be invalid,
						// as checked below.
						Result<? extends Iterator, DSErr> revalidateRes = iterator.revalidate();

						if (revalidateRes.hasErr()) {
									r.fail("violating generic contract: revalidate failed ", revalidateRes.getErr());
							return Result.none();
						}

						Iterator newValidIterator = revalidateRes.get();
						// This is an identity comparison, so returning the same object fails even
						// if its state was reset.
						if (newValidIterator == iterator) {
									r.fail("violating generic contract: revalidate returned same instance");
							return Result.none();
						}

						// and now on the new valid one, do the same checks
						Result<Long, DSErr> moveRevalidate = newValidIterator.move(1);
						if (moveRevalidate.hasErr()) {
									r.fail(
											"condition failed: listing on root-id with revalidated iterator failed",
											moveRevalidate.getErr());
							return Result.none();
						}

						if (moveRevalidate.get().intValue() != 1) {
									r.fail("condition failed: move with revalidated iterator expected to be 1 but was "
											+ moveRevalidate.get());
							return Result.none();
						}
						// and get current, must be same value
						Result<DTO, DSErr> getValueRevalidated = newValidIterator.getCurrent();
						if (getValueRevalidated.hasErr()) {
									r.fail("violating generic contract: no dto  with revalidated iterator ",
											getValueRevalidated.getErr());
							return Result.none();
						}

						// The revalidated iterator must produce, at its first position, an entry
						// with the same DTId as the original.
						if (!getValue.get().get(DTId.class, null).equals(getValueRevalidated.get().get(DTId.class, null))) {
									r.fail("violating generic contract: dto on revalidated iterator mismatch. Expected "
											+ getValue.get().get(DTId.class, null) + " was "
											+ getValueRevalidated.get().get(DTId.class, null));
							return Result.none();
						}

						// all invalited iterator stuff, everyting must be an error
						List<Result<?, DSErr>> opsOnOld = new ArrayList<>();
						// Every operation on the old iterator, including a zero-step move and a
						// second revalidate, must fail with IteratorInvalidated.
						opsOnOld.add(iterator.getSizeHint());
						opsOnOld.add(iterator.move(0));
						opsOnOld.add(iterator.getCurrent());
						opsOnOld.add(iterator.revalidate());

						for (Result<?, DSErr> x : opsOnOld) {
							if (!x.isErr(DSErrType.IteratorInvalidated)) {
										r.fail(
												"violating generic contract: after revalidation, old iterator should always return DSErrType.IteratorInvalidated");
								return Result.none();
							}
						}

								check.set(true);
						return Result.none();
					});

					return Result.none();
				}).assertOk();

				// A false flag also covers the callback never running, for example when the query
				// produced no iterator.
				if (!check.get()) {
					r.fail("condition failed: iterator run was not possible");
				}
				return;
			} else {
				// The list result is either non-empty (an unknown id was found) or an error where
				// an empty list was expected.
				if (listres.isOk()) {
					r.fail("got a result, which should not exist: " + my);
					return;
				}
				r.fail("got an error where an empty list is expected", listres.getErr());
			}
		}
	}

	/**
	 * Returns true only if res is an error of type ResourceNotFound; a success or any other error
	 * type is recorded as a failure and returns false.
	 */
	boolean expectResNotFoundErr(CTSReport r, Id my, Result<?, DSErr> res) {

		if (res.isOk()) {
			r.fail("violating generic contract: data source believes that " + my + " exists: " + res.get());
			return false;
		} else {
			if (res.getErr().getType() != DSErrType.ResourceNotFound) {
				r.fail("violating generic contract: should return ResourceNotFound but got "
						+ res.getErr().getType(), res.getErr());
				return false;
			}
		}
		return true;
	}

	/**
	 * Same pattern as expectResNotFoundErr, but the expected error type is NoData.
	 */
	boolean expectResNoDataErr(CTSReport r, Id my, Result<?, DSErr> res) {

		if (res.isOk()) {
			r.fail("violating generic contract: data source believes that " + my + " exists: " + res.get());
			return false;
		} else {
			if (res.getErr().getType() != DSErrType.NoData) {
				r.fail(
						"violating generic contract: should return NoData but got " + res.getErr().getType(),
						res.getErr());
				return false;
			}
		}
		return true;
	}

	/**
	 * Fetches the entry by id, needs its DTEntryType, then reads its blob through DSIdRead and
	 * DSPathRead, each only if that abstraction is guaranteed. Each read is checked against the
	 * entry type.
	 */
	protected void validateBlobData(CTSReport r, DataSource dsds, Id dtId) {
		Result<DTO, DSErr> getProjectedEntryResult = DS.get(dsds, dtId);

		if (getProjectedEntryResult.hasErr()) {
			r.fail("violating generic contract: requesting a single entry by DTId failed: " + dtId,
					getProjectedEntryResult.getErr());
			return;
		}

		if (getProjectedEntryResult.get().get(DTEntryType.class).hasErr()) {
			r.fail("violating generic contract: DTEntryType is missing: " + dtId,
					getProjectedEntryResult.get().get(DTEntryType.class).getErr());
			return;
		}

		EntryType eType = getProjectedEntryResult.get().get(DTEntryType.class).assertOk().get();

		if (DS.getCapabilities(dsds).assertOk().get()
				.hasDataSourceAbstraction(AvailabilityCategory.Guaranteed, DSIdRead.class)) {
			Result<Long, DSErr> result = dsds.execute(DataSource.IsolationLevel.None, (trans) -> {
				return trans.getAbstraction(DSIdRead.class).assertOk().get().read(dtId, stream -> {
					return Result.ok(transfer(stream, new NullOutputStream()));

				});
			});

			checkDownloadResult(r, dtId, eType, result);

			// Only the id-based read adds to the byte counter, so a file readable both ways is not
			// counted twice.
			if (result.isOk())
				r.readBytes(result.get());
		}

		if (DS.getCapabilities(dsds).assertOk().get()
				.hasDataSourceAbstraction(AvailabilityCategory.Guaranteed, DSPathRead.class)) {
			// A guaranteed DSPathRead needs DTPath on the entry to know where to read.
			if (getProjectedEntryResult.get().get(DTPath.class).hasErr()) {
				r.fail("violating DSPathRead: DTPath is missing: " + dtId,
						getProjectedEntryResult.get().get(DTPath.class).getErr());
				return;
			}

			Path p = getProjectedEntryResult.get().get(DTPath.class).get();

			Result<Long, DSErr> result = dsds.execute(DataSource.IsolationLevel.None, (trans) -> {
				return trans.getAbstraction(DSPathRead.class).assertOk().get().read(p, stream -> {
					return Result.ok(transfer(stream, new NullOutputStream()));

				});
			});

			checkDownloadResult(r, dtId, eType, result);

		}
	}

	/**
	 * A directory read must fail with ResourceNotFound, and a regular file read must succeed.
	 * Reading 0 bytes from a file is only noted, not failed. Any other entry type throws a Panic,
	 * which aborts the whole validation rather than adding to the report.
	 */
	private void checkDownloadResult(CTSReport r, Id dtId, EntryType eType, Result<Long, DSErr> result) {
		switch (eType) {
			case Directory:
				if (result.isOk()) {
					r.fail(
							"violating generic contract: downloading a directory must return ResourceNotFound but read "
									+ result.get() + " bytes");
					return;
				} else {
					if (result.getErr().getType() != DSErrType.ResourceNotFound) {
						r.fail(
								"violating generic contract: downloading a directory must return ResourceNotFound but returned "
										+ result.getErr().getType(),
								result.getErr());
						return;
					}

					// ok
				}
				break;
			case Regular:
				if (result.hasErr()) {
					r.fail("violating generic contract: unable to read blob data from " + dtId, result.getErr());
					return;
				} else if (result.get() == 0) {
					r.note("looks weired: read 0 bytes from " + dtId + " -> please check");
				}
				break;
			default:
				throw new Panic("type not implemented " + eType);
		}
	}

	/**
	 * Lists the children of parentId, validates each child, descends into directories and checks
	 * per-parent id uniqueness. The recursion depth equals the tree depth.
	 */
	protected void validateListingRecursive(CTSReport r, DataSource dsds, Id parentId) {

		// using data clean access and error recovery
		Result<List<DTO>, DSErr> listResult = DS.query(dsds, getMaster(QueryByFilterIdChildren.class)
				.create(DSQuery.ProjectionBuilder.all(), parentId), iterator -> {
					List<DTO> ret = new ArrayList<>();
					Result<Long, DSErr> move;
					// The loop moves one step at a time and ends when move returns 0 (end of data)
					// or an error. The error case is checked after the loop.
					while ((move = iterator.move(1)).isOk() && move.get() > 0) {
						Result<DTO, DSErr> dto = iterator.getCurrent();
						if (dto.hasErr()) {
							r.fail("failed to acquire DTO from iterator", dto.getErr());
							return Result.err(dto);
						}
						ret.add(dto.get());
					}

					if (move.hasErr()) {
						r.fail("failed to move DTO iterator", move.getErr());
						return Result.err(move);
					}
					return Result.ok(ret);
				});

		if (listResult.hasErr()) {
			r.fail("failed to validate listing on " + parentId, listResult.getErr());
			return;
		}

		Capabilities caps = DS.getCapabilities(dsds).assertOk().get();

		Set<Object> allIdObjects = new TreeSet<>();

		for (DTO entry : listResult.get()) {

			// Entries that fail the DTO contract are neither counted, descended into nor read, but
			// they still take part in the duplicate-id check below.
			if (validateDTOContract(r, caps, entry)) {
				r.visited(entry.get(DTEntryType.class).get());
				if (entry.get(DTEntryType.class).get() == EntryType.Directory) {
					validateListingRecursive(r, dsds, entry.get(DTId.class).assertOk().get());
				} else {

					// For a non-directory, a child query must succeed and move by 0. For example,
					// a move of 1 or an error are each reported as a failure.
					Result<Long, DSErr> fileListResult = DS.query(dsds,
							getMaster(QueryByFilterIdChildren.class)
									.create(DSQuery.ProjectionBuilder.all(), entry.get(DTId.class).get()),
							iterator -> iterator.move(1));

					if (!fileListResult.isOk() || fileListResult.get() != 0) {

						if (fileListResult.isOk())
							r.fail(
									"violating generic contract: requesting children on a non-directory should fail with ResourceNotFound but moved happily by "
											+ fileListResult.get() + " entries");

						if (fileListResult.hasErr())
							r.fail(
									"violating generic contract: requesting children on a non-directory returned a failure, should return empty iterator instead",
									fileListResult.getErr());
					} else {
						// it moved by 0, so getting the current entry must fail with NoData
						Result<DTO, DSErr> move = DS.query(dsds,
								getMaster(QueryByFilterIdChildren.class)
										.create(DSQuery.ProjectionBuilder.all(), entry.get(DTId.class).get()),
								iterator -> iterator.getCurrent());

						// After an empty child query, getCurrent must fail specifically with
						// NoData; success or any other error type is reported.
						if (!move.hasErr() || move.getErr().getType() != DSErrType.NoData) {
							if (move.hasErr())
								r.fail(
										"moving empty iterator and getting current must move with 0 and fail with NoData.",
										move.getErr());
							else
								r.fail(
										"moving empty iterator and getting current must move with 0 and fail with NoData. getCurrent may never be ok but currently is");
						}
					}
				}

				// Blob checks run for directories too, where the reads are expected to fail with
				// ResourceNotFound.
				validateBlobData(r, dsds, entry.get(DTId.class).assertOk().get());
			}

			// The TreeSet uses natural ordering, so the ids must be mutually comparable. A second
			// sibling with an equal id is reported once for each repeat.
			if (entry.get(DTId.class).isOk()) {
				if (allIdObjects.contains(entry.get(DTId.class).get())) {
					r.fail("violating generic contract: the id '" + entry.get(DTId.class).get()
							+ "' is not a unique child for parent '" + parentId + "'");
				} else {
					allIdObjects.add(entry.get(DTId.class).get());
				}
			}
		}
	}

	/**
	 * Stops at the first violation, so each entry adds at most one failure, and returns whether
	 * the entry can be used further. DTId and DTEntryType are always required, whatever the
	 * capabilities say.
	 */
	protected boolean validateDTOContract(CTSReport r, Capabilities caps, DTO entry) {
		if (entry.get(DTId.class).hasErr()) {
			r.fail("DTId is mandatory for validation: ", entry.get(DTId.class).getErr());
			return false;
		}
		if (entry.get(DTEntryType.class).hasErr()) {
			r.fail("DTEntryType is mandatory for validation: ", entry.get(DTEntryType.class).getErr());
			return false;
		}

		// check all guaranteed projections, must be available
		for (Class guaranteedProjection : caps
				.getProjections(AvailabilityCategory.Guaranteed)) {
			// Every projection the source declares as Guaranteed must be present on every listed
			// entry.
			Result<?, ? extends Err> projectionRes = entry.get(guaranteedProjection);
			if (projectionRes.hasErr()) {
				r.fail("missing guaranteed projection: ", projectionRes.getErr());
				return false;
			}
		}
		// check DSPathId and surrounding contract
		if (caps.hasDataSourceAbstraction(AvailabilityCategory.Guaranteed, DSPathId.class)) {
			// When DSPathId is guaranteed, ids and paths must mirror each other. For example, an
			// entry whose DTId has parent X must carry X as DTParentId, and its DTId converted
			// with toPath must equal its DTPath.
			Result<Id, ? extends Err> dtIdRes = entry.get(DTId.class);
			Result<Id, ? extends Err> parentIdRes = entry.get(DTParentId.class);

			Result<Path, ? extends Err> dtPathRes = entry.get(DTPath.class);
			Result<Path, ? extends Err> parentPathRes = entry.get(DTParentPath.class);

			// The consistency checks need all four projections. Otherwise the first missing one is
			// reported, in the order id, path, parent path, parent id.
			if (dtIdRes.isOk() && dtPathRes.isOk() && parentPathRes.isOk() && parentIdRes.isOk()) {
				if (!dtIdRes.get().toPath().equals(dtPathRes.get())) {
					r.fail("violating DSPathId: DTId segments must be equal to DTPath: " + dtIdRes.get() + " vs "
							+ dtPathRes.get());
					return false;
				}

				// Every listed entry must have a parent id, even when it is the empty root one.
				if (!dtIdRes.get().getParent().isPresent()) {
					r.fail(
							"violating generic contract: DTId must have a parent, at least the empty one: "
									+ dtIdRes.get());
					return false;
				}

				if (!dtPathRes.get().getParent().isPresent()) {
					r.fail(
							"violating generic contract: DTPath must have a parent, at least the empty one: "
									+ dtPathRes.get());
					return false;
				}

				if (!dtIdRes.get().getParent().get().equals(parentIdRes.get())) {
					r.fail(
							"violating generic contract: parent from DTId must be equal to DTParentId: "
									+ dtIdRes.get() + " vs " + parentIdRes.get());
					return false;
				}

				if (!dtPathRes.get().getParent().get().equals(parentPathRes.get())) {
					r.fail(
							"violating generic contract: parent from DTPath must be equal to DTPathParent: "
									+ dtPathRes.get() + " vs " + parentPathRes.get());
					return false;
				}

			} else {
				if (!dtIdRes.isOk()) {
					r.fail("violating DSPathId: DTId is not available", dtIdRes.getErr());
					return false;
				}

				if (!dtPathRes.isOk()) {
					r.fail("violating DSPathId: DTPath is not available", dtPathRes.getErr());
					return false;
				}

				if (!parentPathRes.isOk()) {
					r.fail("violating DSPathId: DTParentPath is not available", parentPathRes.getErr());
					return false;
				}

				if (!parentIdRes.isOk()) {
					r.fail("violating DSPathId: DTParentId is not available", parentIdRes.getErr());
					return false;
				}

			}
		}

		// Either the entry passed every check that applies, or the DSPathId checks were skipped
		// because that abstraction is not guaranteed.
		return true;
	}

}
