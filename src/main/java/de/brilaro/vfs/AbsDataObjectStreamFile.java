package de.brilaro.vfs;

import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.lang.Function;
import de.brilaro.core.net.MimeTypeMap;
import de.brilaro.lib.io.vfs.FileSystemException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A leaf that can be read as a stream or as a local temporary file; the file is checked against an
 * expected hash and downloaded again when it does not match.
 */
public abstract class AbsDataObjectStreamFile extends AbsDataObject
		implements OperationLocalFile, OperationStreamRead {
	private static final boolean DEBUG = true;

	public static enum HashType {
		MD5, SHA256
	}

	private String cacheKey;
	private String expectedHash;
	private boolean hashHasBeenChecked;
	private File tmp;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private Function<VFSURI, InputStream> openFunction;
	private final HashType hashType;
	private String mimeType;
	private File folder;
	/**
	 * -cache key: {@link AbsDataFileSystem#getUID()} plus {@link #getId()} plus the expected hash
	 * -hash is calculated by the same hash logic
	 */
	private static Set<String> hashCheckCache = Collections.synchronizedSet(new HashSet<String>());

	protected AbsDataObjectStreamFile(final AbsDataFileSystem vfs, final File folder, final VFSURI uri,
			final String id, final String mimeType, final String expectedHash, final HashType hashType,
			final Function<VFSURI, InputStream> openFunction, final boolean isContainer) {
		super(vfs, uri, id, isContainer);
		this.openFunction = openFunction;
		this.hashType = hashType;
		this.mimeType = mimeType;
		this.folder = folder;
		notifyDataChanged(expectedHash);
	}

	protected void setReadFunction(final Function<VFSURI, InputStream> openFunction) {
		this.openFunction = openFunction;
	}

	private String getHash(final File tmp) {
		switch (hashType) {
		case MD5:
			return UtilHash.getMD5(tmp);
		case SHA256:
			return UtilHash.getSHA_256(tmp);
		}

		// Unreachable while every HashType value has a case; a new constant without a case ends
		// here.
		throw new InternalError();
	}

	/**
	 * Editor Warning: Here is a method, which need special attention because of its practical use.
	 * In general the logic is quite simple: maintain the small memory map for fast inspecting the hash if the current file is in sync.
	 * if not, fetch the data from the read function and recreate the local temporary file.
	 */
	private void ensureTmpFile() {
		boolean fileExists = tmp.exists();

		// already checked for valid tmp file
		if (hashHasBeenChecked && fileExists) {
			return;
		}

		synchronized (this) {
			logger.debug("validating hash...");
			String fileHash = fileExists ? getHash(tmp) : null;
			// expectedHash is the lowercased value; a non-null fileHash that differs only in case
			// still counts as a mismatch.
			if (expectedHash.equals(fileHash)) {
				if (DEBUG) {
					logger.debug("hash is ok");
				}
				hashHasBeenChecked = true;
				hashCheckCache.add(cacheKey);
				return;
			}
			// redeploy
			logger.debug("redeploying...");
			InputStream in = openFunction.apply(getURI());

			try {
				// A close failure in finally throws and hides any exception from the transfer.
				UtilFile.transfer(in, tmp);
			} catch (IOException e) {
				throw new FileSystemException(e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					throw new FileSystemException(e);
				}
			}

			fileHash = getHash(tmp);

			// A download that does not match the expected hash throws and does not mark the object
			// as checked, so the next access tries again.
			if (!expectedHash.equals(fileHash)) {
				throw new IllegalStateException(
						"have written file to " + tmp + " and expected " + expectedHash + " but calculated "
								+ fileHash + " uri=" + getURI());
			}

			hashCheckCache.add(cacheKey);
			hashHasBeenChecked = true;
			logger.debug("deploy successful");
		}

	}

	protected void notifyDataChanged(final String expectedHash) {
		// Lowercased so that the comparison in ensureTmpFile works with hex digests given in any
		// case.
		final String hash = expectedHash.toLowerCase();
		hashHasBeenChecked = false;
		final String fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		// The file name comes from the hash plus the id, so a changed hash points to a new file,
		// and the old file stays on disk.
		final String tmpFileName = UtilHash.getMD5(hash + getId()) + "." + fileExt;
		tmp = new File(folder, tmpFileName);
		this.expectedHash = hash;
		// The key holds the UID, id and hash, so a cached entry only marks the same content as
		// checked.
		this.cacheKey = getContext().getUID() + getId() + hash;

		if (hashCheckCache.contains(cacheKey)) {
			hashHasBeenChecked = true;
		}
	}

	@Override
	public final File getFile() {
		assertNotDestroyed();
		ensureTmpFile();
		return tmp;
	}

	@Override
	public final String getAbsolutePath() {
		assertNotDestroyed();
		return getFile().getAbsolutePath();
	}

	@Override
	public final InputStream readStream() throws IOException {
		assertNotDestroyed();
		// Streams come straight from the read function and skip the temporary file and the hash
		// check.
		final InputStream in = openFunction.apply(getURI());
		return in;
	}

}
