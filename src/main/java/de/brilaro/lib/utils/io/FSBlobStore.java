/*
 * Stores byte blobs as files under one folder, addressed either by an int id or by a HashCode. An
 * int id maps to a file named by the decimal id, directly in the folder. A hash code maps to a
 * file named by the hash's hex form, nested under two folders taken from its first and second hex
 * digits. Streams and channels are handed out open, and the caller must close them, for example
 * through the close methods here.
 */
package de.brilaro.lib.utils.io;

import de.brilaro.lib.io.nfs.HashCode;
import de.brilaro.lib.utils.Arrays;
import de.brilaro.lib.utils.FileUtils;
import de.brilaro.lib.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * This is a simple abstraction for byte storage the implementation makes no constrain about usage of External- or InternalOut-Storage and is
 *
 * @deprecated This is a single purpose store which should extended by clientspecific managers on the store. How does this store should handle gc?
 */
@Deprecated
public class FSBlobStore {
	private File mFolder;

	public FSBlobStore(File folder) {
		mFolder = folder;
		// The folder must already exist; it is not created here.
		if (!mFolder.exists()) {
			throw new RuntimeException("the db folder is does not exist " + mFolder);
		}
	}

	/**
	 * Returns {@code true} if the blob exists, otherwise {@code false}
	 *
	 * @param key the key to check
	 * @return {@code true} or {@code false}
	 */
	public boolean exists(HashCode key) {
		File f = lookupFile(key);
		return f.exists();
	}

	public boolean exists(int id) {
		return lookupFile(id).exists();
	}

	public void purge() {
		Log.w(getClass(), "WARNING: will purge blob store ", mFolder);
		FileUtils.delete(mFolder);
		// The folder is recreated empty so the id-based methods, which create no folders, keep
		// working.
		mFolder.mkdir();
	}

	public InputStream read(HashCode hash) throws IOException {
		File f = lookupFile(hash);
		FileInputStream fis = new FileInputStream(f);
		return fis;
	}

	public ReadableByteChannel readNIO(HashCode hash) throws IOException {
		File f = lookupFile(hash);
		FileInputStream fis = new FileInputStream(f);
		return fis.getChannel();
	}

	public WritableByteChannel writeNIO(HashCode hash) throws IOException {
		File f = lookupFile(hash);

		File p = f.getParentFile();

		if (!p.exists()) {
			p.mkdirs();
		}

		FileOutputStream fos = new FileOutputStream(f);

		return fos.getChannel();
	}

	/**
	 * Unlike read(HashCode), this method logs failures and returns null instead of throwing.
	 */
	public InputStream read(int id) {
		try {
			File f = lookupFile(id);
			FileInputStream fis = new FileInputStream(f);
			return fis;
		} catch (Exception e) {
			Log.e(getClass(), e, "can't read");
			return null;
		}
	}

	public int getBlobSize(int id) {
		File f = lookupFile(id);
		// File.length gives 0 for a file that does not exist.
		return (int) f.length();
	}

	/**
	 * This uses the same nested hex path as read(HashCode) and writeNIO, creating parent folders.
	 */
	public OutputStream write(HashCode key) {
		try {
			File f = lookupFile(key);
			File p = f.getParentFile();
			if (!p.exists()) {
				p.mkdirs();
			}
			return new FileOutputStream(f);
		} catch (Exception e) {
			Log.e(getClass(), e, "can't write");
			return null;
		}
	}

	public OutputStream write(int id) {
		try {
			File f = lookupFile(id);
			// No parent folder is created here, because id files sit directly in the store folder.
			FileOutputStream fos = new FileOutputStream(f);
			return fos;
		} catch (Exception e) {
			Log.e(getClass(), e, "can't write");
			return null;
		}
	}

	private File lookupFile(int id) {
		return new File(mFolder, Integer.toString(id));
	}

	private File lookupFile(HashCode hc) {
		String hex = Arrays.getHex(hc.getHashCode());
		// For example, the hex string a3f0 gives the path a/3/a3f0 under the folder.
		File f = new File(mFolder, hex.substring(0, 1) + File.separator + hex.substring(1, 2) + File.separator + hex);
		return f;
	}

	public void close(ReadableByteChannel channel) throws IOException {
		channel.close();
	}

	public void close(WritableByteChannel channel) throws IOException {

		channel.close();
	}

	public void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
				Log.e(getClass(), e, "can't close");
			}
		}
	}

	/**
	 * Errors, including a null stream, are logged rather than thrown.
	 */
	public void close(OutputStream out) {
		try {
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e(getClass(), e, "can't close");
		}
	}

	public void writeSerializable(int id, Serializable obj) {
		try {
			// If write returns null, the stream constructor throws and the failure is only logged.
			ObjectOutputStream oout = new ObjectOutputStream(write(id));
			oout.writeObject(obj);
			oout.flush();
			oout.close();
		} catch (Exception e) {
			Log.w(getClass(), "can't write object");
		}

	}

	public Serializable readSerializable(int id) {
		try {
			// Returns null for a missing blob and for any read or deserialization failure.
			if (!exists(id)) {
				return null;
			}
			ObjectInputStream in = new ObjectInputStream(read(id));
			Serializable s = (Serializable) in.readObject();
			in.close();
			return s;
		} catch (Exception e) {
			Log.w(getClass(), "can't read object");
		}
		return null;
	}
}
