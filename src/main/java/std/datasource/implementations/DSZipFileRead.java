/*
 * Exposes a zip archive as a read-only data source. The constructor scans every entry once. It
 * keeps each raw entry, its path and its id in three lists that share indices. It also builds one
 * metadata record per entry, plus synthetic records for directories the archive never lists
 * itself. Queries go to a static data source built over those records, while id and path reads
 * look up the shared index and stream the entry's bytes from the archive, which stays open until
 * destroy is called.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSErr.DSErrType;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.StaticDataSource;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTEntryType.EntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;

public class DSZipFileRead implements DataSource, Destroyable {

	/**
	 * Owner id written into every record and used to turn each path into an id.
	 */
	private final String mId;
	private final File mFile;
	private final ZipFile mZip;
	private final ZipFileTransaction mTransaction;
	/**
	 * mEntries, mPaths and mIds are filled together in the constructor, so index i names the same
	 * zip entry in all three; readInternal depends on that.
	 */
	private final ArrayList<ZipEntry> mEntries;
	/**
	 * Also holds synthetic directory records, so its indices do not line up with the three lists
	 * above.
	 */
	private final ArrayList<DTO> mDTOs;
	private final ArrayList<Path> mPaths;
	private final ArrayList<Id> mIds;
	private final StaticDataSource mQueryDS;
	private final DSQuery mQueryDelegate;

	@SuppressWarnings("null")
	public DSZipFileRead(String aId, File aFile) throws IOException {
		mId = aId;
		mFile = aFile;
		// Opened before the try, so a failure here leaves nothing to close.
		mZip = new ZipFile(mFile);
		try {
			Enumeration<? extends ZipEntry> entries = mZip.entries();
			mTransaction = new ZipFileTransaction();
			mEntries = new ArrayList<>();
			mDTOs = new ArrayList<>();
			mPaths = new ArrayList<>();
			mIds = new ArrayList<>();
			while (entries.hasMoreElements()) {
				ZipEntry tmpEntry = entries.nextElement();
				mEntries.add(tmpEntry);
				// get() fails when the name does not parse; the catch below then closes the
				// archive and reports it as an IOException.
				Path tmpPath = Path.parse(tmpEntry.getName()).get();
				Id tmpId = tmpPath.toId(aId);
				mPaths.add(tmpPath);
				mIds.add(tmpId);
				// A name ending in "/" marks a directory entry, following the zip convention.
				EntryType tmpType = tmpEntry.getName().endsWith("/") ? //
						EntryType.Directory : //
						EntryType.Regular;
				Optional<Path> tmpParentPath = tmpPath.getParent();
				Optional<Id> tmpParentId = tmpId.getStructuralParent();
				DTOBuilder builder = DTOBuilder.define(mId);
				builder.put(DTBlobSize.class, new DTBlobSize(tmpEntry.getSize()));
				builder.put(DTLastMod.class, new DTLastMod(tmpEntry.getTime()));
				builder.put(DTId.class, new DTId(tmpId));
				builder.put(DTPath.class, new DTPath(tmpPath));
				builder.put(DTEntryType.class, new DTEntryType(tmpType));
				if (tmpParentPath.isPresent()) {
					builder.put(DTParentPath.class, new DTParentPath(tmpParentPath.get()));
				}
				if (tmpParentId.isPresent()) {
					builder.put(DTParentId.class, new DTParentId(tmpParentId.get()));
				}
				DTO tmpDTO = builder.create();
				// Only records already in mDTOs are searched, so a parent entry that appears later
				// in the archive is not yet visible here.
				ensureParent(tmpDTO);
				mDTOs.add(tmpDTO);
			}
			// The query view is built once, after all real and synthetic records exist.
			mQueryDS = DS.asDataSource(mId, mDTOs);
			// Resolved once here so every transaction hands out the same query object.
			mQueryDelegate = mQueryDS.getAbstraction(DSQuery.class).assertOk().get();
		} catch (Exception e) {
			try {
				mZip.close();
			} catch (IOException ignored) {
			}
			throw new IOException("failed to parse zip", e);
		}
	}

	/**
	 * adds synthetic directory entries for parents that have no entry of their own
	 */
	private void ensureParent(DTO aDTO) {
		Path tmpParent = aDTO.get(DTParentPath.class, null);
		if (tmpParent == null) {
			return;
		}
		// Linear search over every record so far, so building the records grows quadratically with
		// the number of entries.
		boolean tmpFound = false;
		for (DTO tmpElem : mDTOs) {
			if (tmpParent.equals(tmpElem.get(DTPath.class, null))) {
				tmpFound = true;
				break;
			}
		}
		if (tmpFound == false) {
			DTOBuilder builder = DTOBuilder.define(mId);
			// The synthetic directory takes its size and modification time from the child record
			// that caused it.
			builder.put(DTBlobSize.class, new DTBlobSize(aDTO.get(DTBlobSize.class, null)));
			builder.put(DTLastMod.class, new DTLastMod(aDTO.get(DTLastMod.class, null)));
			builder.put(DTId.class, new DTId(tmpParent.toId(getId())));
			builder.put(DTPath.class, new DTPath(tmpParent));
			builder.put(DTEntryType.class, new DTEntryType(EntryType.Directory));
			Optional<Path> tmpParentPath = tmpParent.getParent();
			Optional<Id> tmpParentId = tmpParent.toId(getId()).getStructuralParent();
			if (tmpParentPath.isPresent()) {
				builder.put(DTParentPath.class, new DTParentPath(tmpParentPath.get()));
			}
			if (tmpParentId.isPresent()) {
				builder.put(DTParentId.class, new DTParentId(tmpParentId.get()));
			}
			DTO tmpDTO = builder.create();
			// Only mDTOs gets this record, not mIds or mPaths, so queries list the synthetic
			// directory while reads of it report ResourceNotFound.
			mDTOs.add(tmpDTO);
			// Recurses upward until a parent already exists or a path has no parent; for an
			// archive holding only x/y/z.txt, records for directory x/y and then x are added.
			ensureParent(tmpDTO);
		}
	}

	/**
	 * Turns the constructor's IOException into an error result; on success the caller must call
	 * destroy to close the archive.
	 */
	public static Result<DataSource, DSErr> open(String aId, File aFile) {
		try {
			return Result.ok(new DSZipFileRead(aId, aFile));
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	@Override
	public void destroy() {
		try {
			mZip.close();
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).warn("failed to close: ", e);
		}

	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel aIsolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> aExecutor) {
		return aExecutor.apply(mTransaction);
	}

	private class ZipFileTransaction implements DataSourceTransaction {

		private final DSIdRead mDSIdRead = new DSIdRead() {

			@SuppressWarnings("null")
			@Override
			public <Res> Result<Res, DSErr> read(Id aId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> aReadFunct) {
				// indexOf matches by equals and gives -1 for an unknown id, which readInternal
				// reports as ResourceNotFound; if two entries share an id, the first one is read.
				int tmpInd = mIds.indexOf(aId);
				return readInternal(tmpInd, aReadFunct);
			}
		};
		private final DSPathRead mDSPathRead = new DSPathRead() {

			@SuppressWarnings("null")
			@Override
			public <Res> Result<Res, DSErr> read(Path aPath, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> aReadFunct) {
				int tmpInd = mPaths.indexOf(aPath);
				return readInternal(tmpInd, aReadFunct);
			}
		};

		/**
		 * Directory entries are refused even though they have an index; for a file, the stream is
		 * closed once the callback returns or throws, so all reading must happen inside apply.
		 */
		private <Res> Result<Res, DSErr> readInternal(int aInd, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> aReadFunct) {
			if (aInd >= 0) {
				try {
					ZipEntry entry = mEntries.get(aInd);
					if (entry.getName().endsWith("/")) {
						return Result.err(new DSErr(DSErrType.ResourceNotFound, entry.getName() + " is a directory"));
					}
					InputStream fin = mZip.getInputStream(entry);
					try {
						return aReadFunct.apply(fin);
					} finally {
						fin.close();
					}
				} catch (IOException e) {
					// Covers both a failure to open the entry and an IOException thrown by the
					// callback.
					return Result.err(DSErr.auto(e));
				}
			} else {
				return Result.err(new DSErr(DSErrType.ResourceNotFound));
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> Result<T, DSErr> getAbstraction(Class<T> aFeatureId) {
			// Classes are matched by identity, so asking for a subtype or supertype falls through
			// to invalidAbstraction.
			if (aFeatureId == DSQuery.class) {
				return Result.ok((T) DSZipFileRead.this.mQueryDelegate);
			}
			if (aFeatureId == DSIdRead.class) {
				return Result.ok((T) mDSIdRead);
			}
			if (aFeatureId == DSPathRead.class) {
				return Result.ok((T) mDSPathRead);
			}
			return Result.err(DSErr.invalidAbstraction(aFeatureId));
		}

	}

}
