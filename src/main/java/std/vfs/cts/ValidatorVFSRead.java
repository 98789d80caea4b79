/*
 * Walks a data source from its root and checks that listings, lookups and stream access agree. run
 * seeds testListing with the root path, a depth budget of 3 and two counters that every recursive
 * call increments, then fails the report if no folder or no file was seen. testListing queries the
 * children of one path and checks each child's parent. It compares VFS.getPathElement results with
 * the listing and expects AbstractionNotAvailable for an abstraction the entry lacks. It requires
 * a read stream on regular files only, reads files through checkBlob and recurses while its budget
 * lasts.
 */
package std.vfs.cts;

import io.Streams;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Optional;
import std.RefInt;
import std.Result;
import std.TypedList;
import std.vfs.DSErr;
import std.vfs.DTO;
import std.vfs.DataSource;
import std.vfs.DataSource.FilterBuilder;
import std.vfs.DataSource.ProjectionBuilder;
import std.vfs.DataSource.SortingBuilder;
import std.vfs.VFS;
import std.vfs.abstractions.dao.AbstractionEntryType;
import std.vfs.abstractions.dao.AbstractionParentPath;
import std.vfs.abstractions.dao.AbstractionPath;
import std.vfs.abstractions.dao.AbstractionStreamRead;
import std.vfs.abstractions.dao.Path;
import std.vfs.abstractions.ds.VFSAbstractionMovePath;
import std.vfs.cts.CompatibilityTestSuite.CTSProfile;
import std.vfs.cts.CompatibilityTestSuite.CTSReport;
import std.vfs.cts.CompatibilityTestSuite.CTSTest;

class ValidatorVFSRead implements CTSTest {
	@Override
	public CTSReport run(CTSProfile profile, DataSource vfs) {
		CTSReport report = new CTSReport(profile);
		RefInt folders = new RefInt();
		RefInt files = new RefInt();
		testListing(report, vfs, Path.createRoot(vfs.getId()), 3, folders, files);
		if (folders.get() == 0) {
			report.fail("cannot test because the vfs has no folders");
		}
		if (files.get() == 0) {
			report.fail("cannot test because the vfs has no files");
		}
		return report;
	}

	protected void testListing(CTSReport report, DataSource vfs, Path path, int lifeTime, RefInt foldersVisisted, RefInt filesVisisted) {
		// Only path, entry type and parent path are projected, and the filter keeps entries whose
		// parent equals path, so the checks below rely on exactly these three being present on
		// each DTO.
		@SuppressWarnings("unchecked")
      Result<List<DTO>, DSErr> rEntries = (Result<List<DTO>, DSErr>) vfs.withEntries(
				ProjectionBuilder.declare()
						.select(AbstractionPath.class)
						.select(AbstractionEntryType.class)
						.select(AbstractionParentPath.class)
						.finish(),
				FilterBuilder.declare()
						.where(AbstractionParentPath.class).is(Optional.some(path))
						.finish(),
				SortingBuilder.none(),
				it -> {
					List<DTO> entries = new ArrayList<DTO>();
					Result<None, DSErr> rEach = VFS.forEach(VFS.WhenError.fail(), it, dto -> entries.add(dto));
					return rEach.matchR(ok -> Result.ok(entries), err -> Result.err(err));
				}
		);
		if (rEntries == null) throw new RuntimeException("withEntries returned null");
		if (rEntries.isOk()) {
			for (DTO dto : rEntries.get()) {
				AbstractionPath p = dto.getAbstraction(AbstractionPath.class).get();
				AbstractionParentPath pp = dto.getAbstraction(AbstractionParentPath.class).get();
				AbstractionEntryType type = dto.getAbstraction(AbstractionEntryType.class).get();
				// The parent is held in an Optional, and a child listed under path must report
				// exactly path as its parent.
				if (!path.equals(pp.getValue().get())) {
					report.fail("the children '" + p + "' of '" + path + "' does not report the same parent but '" + pp.getValue().get() + "'");
				}
				// Looking the entry up again by its own path must return the same path value.
				if (!VFS.getPathElement(vfs,p.getValue(), AbstractionPath.class).get().getItem0().getValue().equals(p.getValue())) {
					report.fail("reverse lookup through VFS-api-shortcut failed: "+p.getValue());
				}
				{
					// The three-abstraction lookup must agree with the listing on path, parent and
					// type.
					TypedList.TList3<AbstractionPath,AbstractionParentPath,AbstractionEntryType> apiLookup=VFS.getPathElement(vfs,p.getValue(),AbstractionPath.class,AbstractionParentPath.class,AbstractionEntryType.class).get();
					if (!apiLookup.getItem0().getValue().equals(p.getValue())) {
						report.fail("reverse lookup through VFS-api-t3-shortcut failed: "+p.getValue());
					}
					if (!apiLookup.getItem1().getValue().equals(pp.getValue())) {
						report.fail("reverse parent lookup through VFS-api-t3-shortcut failed: "+pp.getValue());
					}
					if (!apiLookup.getItem2().getValue().equals(type.getValue())) {
						report.fail("reverse type lookup through VFS-api-t3-shortcut failed: "+type.getValue());
					}
				}
				{
					// asking for an abstraction the entry does not have must fail with AbstractionNotAvailable
					Result<TypedList.TList3<AbstractionPath,AbstractionParentPath,VFSAbstractionMovePath>,DSErr> negativeLookup=VFS.getPathElement(vfs,p.getValue(),AbstractionPath.class,AbstractionParentPath.class,VFSAbstractionMovePath.class);
					// Fails when the lookup succeeded or failed with any other error type; getErr
					// is only reached once hasErr is true.
					if (!negativeLookup.hasErr() || negativeLookup.getErr().getType()!= DSErr.DSErrType.AbstractionNotAvailable) {
						report.fail("negative abstraction lookup failed, got "+negativeLookup);
					}
				}

				report.note(" got child " + p + " [" + type.getValue() + "]");

				switch (type.getValue()) {
					case Regular:
						filesVisisted.inc();
						// A regular file must expose the read abstraction even if reading it may
						// later be refused.
						if (dto.getAbstraction(AbstractionStreamRead.class).hasErr()) {
							report.fail(p.getValue()+" is a file but does not provide a stream abstraction. AccessDenied should come lately, if necessary");
						}
						checkBlob(report, dto);
						break;
					case Directory:
						foldersVisisted.inc();
						if (dto.getAbstraction(AbstractionStreamRead.class).isOk()) {
							report.fail(p.getValue() +" is a directory but provides a stream, that is not allowed");
						}
						break;
					default:
						report.fail("TODO unsupported test type: "+type.getValue());
				}

				// lifeTime is a local budget shared by the siblings at this level. Starting from
				// 3, the first child is listed with 2, the second with 1 and the third with 0, and
				// later children are not descended into. Files are descended too, with their own
				// path as the parent filter.
				if (lifeTime > 0) {
					lifeTime--;
					testListing(report, vfs, dto.getAbstraction(AbstractionPath.class).get().getValue(), lifeTime, foldersVisisted, filesVisisted);
				}
			}
			report.note("iterated over " + rEntries.get().size() + " children");

		} else {
			// A denied listing counts as acceptable and is only noted, so protected folders do not
			// fail the suite.
			if (rEntries.getErr().getType() == DSErr.DSErrType.AccessDenied) {
				report.note("failed to iterate over all children, due to accessDenied: " + rEntries.getErr());
			} else {
				report.fail("failed to iterate over all children", rEntries.getErr());
			}
		}
	}

	/**
	 * Copies the file's whole stream into an in-memory buffer and notes the count returned by
	 * Streams.transfer, or fails the report with the transfer error.
	 */
	protected void checkBlob(CTSReport report, DTO dto) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Result<Long, DSErr> rReadBytes = dto.getAbstraction(AbstractionStreamRead.class).get().transfer(in -> {
			return Result.ok(Streams.transfer(in, bout));
		});
		if (rReadBytes.hasErr()) {
			report.fail("failed to read bytes from " + dto.getAbstraction(AbstractionPath.class).get().getValue() + " reason: " + rReadBytes.getErr());
		} else {
			report.note("  -read " + rReadBytes.get() + "bytes from " + dto.getAbstraction(AbstractionPath.class).get().getValue());
		}
	}
}
