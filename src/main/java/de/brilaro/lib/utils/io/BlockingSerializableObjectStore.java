/*
 * Keeps serialized objects in the app's private files, one file per key, named from the key's
 * hashCode with a .bin suffix. Each object read or written is also cached in memory. Both
 * operations are synchronized and call their transaction callbacks on the calling thread before
 * returning: onPrepared first, then onRead or onWritten, or onFail on any exception.
 */
package de.brilaro.lib.utils.io;

import android.content.Context;

import de.brilaro.lib.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

@Deprecated
public class BlockingSerializableObjectStore extends TransactiveObjectStore {

	private HashMap<String, Object> mCache = new HashMap<String, Object>();
	private Context mContext;

	public BlockingSerializableObjectStore(Context context) {
		mContext = context;
	}

	//TODO implement the handler based loader
	@Override
	public synchronized void read(String key, ObjectTransactionRead readTransaction) {
		readTransaction.onPrepared(this);
		try {
			// A cached null counts as a miss, so a key written as null is looked up on disk again.
			Object object = mCache.get(key);
			if (object != null) {
				readTransaction.onRead(this, object);
			} else {
				// A missing file makes openFileInput throw, which reaches onFail and leaves the
				// cache unchanged.
				Object loaded = loadSerializableObject(key);
				mCache.put(key, loaded);
				readTransaction.onRead(this, loaded);
			}
		} catch (Exception e) {
			readTransaction.onFail(this, e);
		}
	}

	@Override
	public synchronized void write(String key, Object object, ObjectTransactionWrite writeTransaction) {
		writeTransaction.onPrepared(this);
		try {
			storeSerializableObject(key, object);
			// The cache is updated only after the file write has succeeded.
			mCache.put(key, object);
			writeTransaction.onWritten(this, object);
		} catch (Exception e) {
			writeTransaction.onFail(this, e);
		}
	}

	private void storeSerializableObject(String fname, Object obj) throws IOException {
		File oldFile = mContext.getFileStreamPath(fname.hashCode() + ".bin");

		// A null object deletes the file, so a later read of this key fails.
		if (obj == null) {
			oldFile.delete();
		} else {
			// using an intermediate file
			// when your app
			// gets killed while writing, the original file will stay alive
			// instead of causing filesystem trouble and data-loss
			String tmpName = fname.hashCode() + ".bin.tmp";
			FileOutputStream fos = mContext.openFileOutput(tmpName, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
			oos.close();

			File tmpFile = mContext.getFileStreamPath(tmpName);
			if (oldFile.exists()) {
				oldFile.delete(); // remove old file
			}
			// If the rename fails, the temporary file is left behind and the caller gets the
			// IOException through onFail.
			if (!tmpFile.renameTo(oldFile)) {// rename tmp to the old one (moving)
				throw new IOException("cannot rename " + tmpFile + " to " + oldFile);
			}
		}
	}

	private Object loadSerializableObject(String fname) throws StreamCorruptedException, IOException, ClassNotFoundException {
		String s = fname.hashCode() + ".bin";
		File file = mContext.getFileStreamPath(s);
		if (!file.exists()) {
			Log.w(getClass(), "can't open the file because not existing: ", s);
		}
		FileInputStream fin = mContext.openFileInput(s);
		ObjectInputStream oin = new ObjectInputStream(fin);
		Object o = oin.readObject();
		oin.close();
		return o;
	}

}
