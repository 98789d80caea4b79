package de.brilaro.lib.io.nfs.impl.fs;

import de.brilaro.lib.io.FileIterator;
import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.KeyLookupCache;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.Quota;
import de.brilaro.core.codec.binary.Base32;
import de.brilaro.lib.utils.FileUtils;
import de.brilaro.lib.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Simple local file system implementation
 * 
 */
public class BackendSimpleFiles implements BackendStorageEngine {
    /**
     * how many file objects from keys to cache
     */
    private static final int FILE_OBJECTS_TO_CACHE = 256;

    /**
     * appended to a key to get the temporary file used for copy-on-write
     */
    private static final byte[] COW_POSTFIX = "_c0pYoNwR1t3".getBytes();

    /**
     * the base folder for this storage
     */
    private File mBase;

    /**
     * factory for creation of blob access objects
     */
    private BlobDataAccessFactory mBlobFactory;

    private KeyLookupCache<File> mFileLookupCache = new KeyLookupCache<File>(
            FILE_OBJECTS_TO_CACHE);

    /**
     * if enabled, a modification creates a temp-file and replaces the original
     * data after a successful transaction.
     */
    private boolean mCopyOnWrite = true;

    @Override
    public void init(File base, PersistenceConnection parent,
            PartitionOptions options) {
        mBase = base;
        mBlobFactory = new BlobDataAccessFactory();
        mCopyOnWrite = options.copyOnWrite;
    }

    @Override
    public <E> void process(Key hc, Quota quota, IOTransferable<E> transferable,
            boolean read) throws IOException {
        if (transferable == null) {
            throw new IllegalArgumentException("transaction cannot be null");
        }
        AbsBlobImpl<E> blob = null;
        File data = lookupFile(hc);
        File cowData = null;
        if (!read && mCopyOnWrite) {
            // The temporary key is the original key data plus the postfix, so it maps to its own
            // file next to the target.
            cowData = lookupFile(new Key(hc.getData(), COW_POSTFIX));
        }

        try {
            // ensure folder
            if (!data.exists()) {
                // Creates the two-level folder of the target so that the copy-on-write file, which
                // may share it, can be opened.
                data.getParentFile().mkdirs();
            }
            File useFile;
            if (!read && mCopyOnWrite) {
                useFile = cowData;
            } else {
                useFile = data;
            }
            blob = mBlobFactory.createAccess(useFile, transferable, read);
            blob.updateReferences(quota, read, hc);
            transferable.onTransact(blob);

            if (!read && mCopyOnWrite) {
                // The original is replaced only after onTransact returned; the blob is closed first
                // so the temporary file can be renamed, and a failed rename keeps the temporary file.
                blob.close();
                blob = null;
                if (!cowData.renameTo(data)) {
                    data.delete();
                    if (!cowData.renameTo(data)) {
                        File pending = cowData;
                        cowData = null;
                        throw new IOException("could not replace " + data + " with " + pending);
                    }
                }
            }

            transferable.onCommit();

        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(getClass(), t);

            // On failure only the temporary file is removed, so with copy-on-write the original
            // data stays intact.
            if (cowData != null) {
                cowData.delete();
            }

            transferable.onFail(t);
            // onFail is called before rethrowing; if closing fails too in the finally block,
            // onFail is called a second time.
            throw new IOException(t);
        } finally {
            if (blob != null) {
                try {
                    blob.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.e(getClass(), t);
                    transferable.onFail(t);
                }
            }
        }

    }

    @Override
    public void delete(Key hc) throws IOException {
        File f = lookupFile(hc);
        // A missing file is reported as FileNotFoundException, so deleting an absent key throws.
        if (!f.delete()) {
            throw new FileNotFoundException(f.getAbsolutePath());
        }

    }

    @Override
    public void clear() throws IOException {
        if (!FileUtils.delete(mBase)) {
            throw new IOException("could not delete base folder " + mBase);
        }
        // The base folder is recreated so later writes find it present.
        mBase.mkdirs();
    }

    @Override
    public Iterator<Key> listEntries() throws IOException {
        return new FileIterator<Key>(mBase) {
            @Override
            protected Key nextItem(File f) {
                // File names are the encoded keys, so decoding the name restores the key bytes.
                return new Key(BackendSimpleFiles.this.decode(f.getName()));
            }

            @Override
            protected void removeItem(File f) {
                if (!f.delete()) {
                    throw new RuntimeException(new FileNotFoundException(
                            f.getAbsolutePath()));
                }
            }
        };
    }

    @Override
    public long getUsedBytes(Key hc) throws IOException {
        File f = lookupFile(hc);
        // An absent file has length zero, so missing keys report zero used bytes.
        return f.length();
    }

    @Override
    public void close() throws IOException {
        // nothing to do
    }

    @Override
    public void flush() throws IOException {
        // nothing to do
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> E openDirect(Key hc, Class<E> clazz) throws IOException {

        File file = lookupFile(hc);
        Object stream = null;
        if (clazz == InputStream.class) {
            stream = new FileInputStream(file);
        } else if (clazz == OutputStream.class) {
            // Opening for output truncates any existing content and bypasses copy-on-write and
            // quota.
            file.getParentFile().mkdirs();
            stream = new FileOutputStream(file);
        } else {
            throw new IllegalArgumentException(
                    "the given class is of an unsupported type: " + clazz);
        }

        return (E) stream;
    }

    /**
     * Returns true if the given key exists in this persistence backend.
     */
    @Override
    public boolean exists(Key hc) throws IOException {
        File f = lookupFile(hc);
        return f == null ? false : f.exists();
    }

    /**
     * converts a binary key into a filesystem compatible representation
     */
    private String encode(byte[] b) {
        return Base32.encode(b);
    }

    /**
     * the inverse representation to the above one
     */
    private byte[] decode(String fname) {
        return Base32.decode(fname);
    }

    /**
     * creates the unique file for the key. the result has a structure:
     * [base]/[first char]/[second char]/[encoded key], uses a cache for the
     * last used file objects to speedup some operations
     * 
     * @param hc the key
     * @return the file for the key
     */
    private File lookupFile(Key hc) {
        File file = mFileLookupCache.get(hc);
        if (file != null) {
            return file;
        }

        String s = encode(hc.getData());

        // The first two characters of the encoded key pick two folder levels to spread files; an
        // encoded key shorter than two characters fails with an exception.
        file = new File(mBase, File.separator + s.substring(0, 1)
                + File.separator + s.substring(1, 2) + File.separator + s);
        // The cache holds up to the cached-object limit of file objects.
        mFileLookupCache.put(hc, file);
        return file;
    }

}
