package de.brilaro.lib.io.nfs.impl.fs;

import de.brilaro.lib.io.nfs.BlobData;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.Quota;

import java.io.IOException;

/**
 * Base class for blob data access objects, notifying an optional quota
 * before the data access object is handed out.
 * @param <E> type of the data access object
 */
public abstract class AbsBlobImpl<E> implements BlobData<E> {
	private boolean mRead;
	private Quota mQuota;
	private Key mHc;
	private long mNeededCapacity;
	/**
	 * Resets the requested capacity to zero, so a reused blob reports zero until
	 * getDataAccessObject is called again.
	 */
	public void updateReferences(Quota q, boolean read, Key hc){
		mRead = read;
		mQuota = q;
		mHc = hc;
		mNeededCapacity = 0;
	}
	@Override
	public E getDataAccessObject(long bytes) throws IOException {
		mNeededCapacity = bytes;
		// Without a quota the object is handed out unchecked; a quota may throw here and stop the
		// transaction before any data is touched.
		if (mQuota!=null){
			if (mRead){
				mQuota.beforeRead(mHc, bytes);
			} else {
				mQuota.beforeWrite(mHc, bytes);
			}
		}
		return getDAO();
	}
	public abstract E getDAO();
	public long getNeededCapacity(){
		return mNeededCapacity;
	}
	
}
