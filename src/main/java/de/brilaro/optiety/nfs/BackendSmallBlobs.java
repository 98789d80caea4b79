/*
 * Keeps every blob of a partition as one byte-array value in a persistent sorted map keyed by Key,
 * held in a single JDBM file named tree.bin under the partition directory. init must run before
 * anything else, because it opens the file and creates the map on first use. process sends each
 * request to a read or write path. That path wraps the bytes in a stream chosen by the
 * transferable's transfer class and then drives the transferable's onTransact, onCommit or onFail
 * callbacks. Changes reach disk on flush or close, or on each write when mSync is set.
 */
package de.brilaro.optiety.nfs;

import de.brilaro.lib.io.ByteArrayOutputStream;
import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.Quota;
import de.brilaro.lib.io.nfs.impl.fs.AbsBlobImpl;
import de.brilaro.lib.io.nfs.impl.fs.BackendStorageEngine;
import de.brilaro.lib.io.nfs.impl.fs.BlobDataInputStream;
import de.brilaro.lib.io.nfs.impl.fs.BlobDataOutputStream;
import de.brilaro.lib.io.nfs.impl.fs.BlobObjectInputStream;
import de.brilaro.lib.io.nfs.impl.fs.BlobObjectOutputStream;
import de.brilaro.lib.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentNavigableMap;

import org.apache.jdbm.DB;
import org.apache.jdbm.DBMaker;

/**
 * Stores all blobs of a partition inside a single tree file.
 *
 */
public class BackendSmallBlobs implements BackendStorageEngine {
	private File                                mBase;
	private DB                                  mDB;
	/**
	 * Persistent map from key to blob bytes, ordered by KeyComparator and backed by mDB; every
	 * operation below reads or changes it.
	 */
	private ConcurrentNavigableMap<Key, SmallBlobPayload> mInodes;
	/**
	 * When true, each write is committed at once; it is false here, so writes wait for flush or
	 * close.
	 */
	private boolean mSync = false;

	@Override
	public void init(File base, PersistenceConnection parent, PartitionOptions options) {
		mBase = base;

		DBMaker maker = DBMaker.openFile(new File(mBase, "tree.bin").getAbsolutePath());

		maker.closeOnExit();
		// enable MRU record cache
		maker.enableMRUCache();
		maker.setMRUCacheSize(128);

		mDB = maker.make();

		// getTreeMap yields null when no map named store exists yet, as in a new file; the map is
		// then created with the comparator and serializers that fix its order and on-disk format.
		mInodes = mDB.getTreeMap("store");

		if (mInodes == null) {
			mInodes = mDB.createTreeMap("store",
			new KeyComparator(),
			new KeySerializer(),
			new SmallBlobPayloadSerializer());
		}
	}

	/**
	 * Only the DataInputStream and ObjectInputStream transfer classes are accepted; any other
	 * class fails with IllegalArgumentException.
	 */
	private <E> AbsBlobImpl<E> createAccessRead(InputStream file, IOTransferable<E> transferable)
	        throws IOException {
		Class<E> klass = (Class<E>) transferable.getTransferClass();
		AbsBlobImpl<E> impl = null;

		if (klass == DataInputStream.class) {
			impl = (AbsBlobImpl<E>) new BlobDataInputStream(file);
		} else if (klass == ObjectInputStream.class) {
			impl = (AbsBlobImpl<E>) new BlobObjectInputStream(file);
		} else {
			throw new IllegalArgumentException("unsupported transfer type: " + klass);
		}

		return impl;
	}

	/**
	 * Only the DataOutputStream and ObjectOutputStream transfer classes are accepted; any other
	 * class fails with IllegalArgumentException.
	 */
	private <E> AbsBlobImpl<E> createAccessWrite(OutputStream file, IOTransferable<E> transferable)
	        throws IOException {
		Class<E> klass = (Class<E>) transferable.getTransferClass();
		AbsBlobImpl<E> impl = null;

		if (klass == DataOutputStream.class) {
			impl = (AbsBlobImpl<E>) new BlobDataOutputStream(file);
		} else if (klass == ObjectOutputStream.class) {
			impl = (AbsBlobImpl<E>) new BlobObjectOutputStream(file);
		} else {
			throw new IllegalArgumentException("unsupported transfer type: " + klass);
		}

		return impl;
	}

	private <E> void processRead(Key hc, Quota quota, IOTransferable<E> transferable)
	        throws IOException {
		try {
			SmallBlobPayload payload = mInodes.get(hc);
			if (payload == null) {
				throw new FileNotFoundException("key is unkown");
			}

			// The array may be longer than the valid data, so only validBytesCount bytes are
			// read; -1 (a payload read back from disk) means the whole array is valid.
			int valid = payload.validBytesCount == -1 ? payload.blob.length : payload.validBytesCount;
			ByteArrayInputStream stream = new ByteArrayInputStream(payload.blob, 0, valid);
			AbsBlobImpl<E> blob = createAccessRead(stream, transferable);
			blob.updateReferences(quota, true, hc);
			// The transferable reads through the blob in onTransact, and onCommit follows only if
			// that returns normally.
			transferable.onTransact(blob);
			transferable.onCommit();

		} catch (Throwable t) {
			t.printStackTrace();
			Log.e(getClass(), t);
			transferable.onFail(t);
			throw new IOException(t);
		}
	}

	private <E> void processWrite(Key hc, Quota quota, IOTransferable<E> transferable)
	        throws IOException {
		try {
			// The whole blob is buffered in memory before it is stored, so nothing reaches the map
			// if onTransact or close fails.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			AbsBlobImpl<E> blob = createAccessWrite(out, transferable);
			blob.updateReferences(quota, false, hc);
			transferable.onTransact(blob);
			// blob must be closed now, otherwise we have not the full data
			blob.close();
			// now write into blob and associate it with hc
			// this might overwrite an old entry

			SmallBlobPayload payload = new SmallBlobPayload();
			payload.blob = out.getArray();
			// Storing the count keeps any unused tail of the array out of later reads and out of
			// what the serializer writes.
			payload.validBytesCount = out.getCount();

			// Replaces any earlier payload stored under the same key.
			mInodes.put(hc,payload);
			if (mSync) {
				mDB.commit();
			}

			transferable.onCommit();
		} catch (Throwable t) {
			t.printStackTrace();
			Log.e(getClass(), t);
			transferable.onFail(t);
			throw new IOException(t);
		}
	}

	@Override
	public <E> void process(Key hc, Quota quota, IOTransferable<E> transferable, boolean read)
	        throws IOException {
		// Rejected up front, because the failure paths call onFail on it.
		if (transferable == null) {
			throw new IllegalArgumentException("transaction cannot be null");
		}

		if (read) {
			processRead(hc, quota, transferable);
		} else {
			processWrite(hc, quota, transferable);
		}
	}

	@Override
	public void delete(Key hc) throws IOException {
		// Removing a key that is absent leaves the map unchanged.
		mInodes.remove(hc);
	}

	@Override
	public void clear() throws IOException {
		mInodes.clear();
	}

	@Override
	public Iterator<Key> listEntries() throws IOException {
		// Keys come in ascending KeyComparator order.
		return mInodes.keySet().iterator();
	}

	@Override
	public long getUsedBytes(Key hc) throws IOException {
		SmallBlobPayload payload = mInodes.get(hc);
		// Reports the stored array's length, or 0 for an unknown key.
		return payload == null ? 0 : payload.blob.length;
	}

	@Override
	public boolean exists(Key hc) throws IOException {
		return mInodes.containsKey(hc);
	}

	@Override
	public void close() throws IOException {
		// A second close throws instead of being ignored.
		if (mDB.isClosed()) {
			throw new RuntimeException("double closing store");
		}
		// Commits pending changes first so that writes not yet flushed are kept.
		mDB.commit();
		mDB.close();
	}

	@Override
	public <E> E openDirect(Key hc, Class<E> clazz) throws IOException {
		// No direct access type is supported, so every call throws.
		throw new IllegalArgumentException("the given class is of an unsupported type: " + clazz);
	}

	@Override
	public void flush() throws IOException {
		// Makes all changes since the last commit durable.
		mDB.commit();
	}
}
