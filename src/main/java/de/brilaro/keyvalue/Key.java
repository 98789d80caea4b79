package de.brilaro.keyvalue;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A simple key containing an arbitrary sized value.
 */
public class Key implements Serializable, IKey {


    private static final long serialVersionUID = 7920084928708699860L;
    /**
     * The array is stored as given, not copied; changing it afterwards invalidates the cached
     * hash.
     */
    protected byte[] mKey;

    /**
     * Cached hash, set only by updateKey or set and never recomputed on read.
     */
    protected int mHashcode;

    /**
     * Leaves mKey null and the hash at 0 until a subclass calls updateKey.
     */
    protected Key() {
    }


    public Key(final byte[] key) {
        updateKey(key);
    }

    /**
     * Concatenates the parts in order; for example {1,2} and {3} give {1,2,3}. A null part throws
     * NullPointerException.
     */
    public Key(final byte[]... keys) {
        int size = 0;
        for (byte[] k : keys) {
            size += k.length;
        }

        mKey = new byte[size];

        int offset = 0;
        for (byte[] k : keys) {
            System.arraycopy(k, 0, mKey, offset, k.length);
            offset += k.length;
        }

        updateKey(mKey);

    }


    @Override
    public byte[] getData() {
        return mKey;
    }


    @Override
    public int hashCode() {

        return mHashcode;
    }

    /**
     * Update the key.
     *
     * @param v The key must be a immutable value and may cache the internal data for performance reasons
     */
    protected void updateKey(byte[] v) {
        mKey = v;
        precalcHashCode();
    }

    /**
     * Equals 31 + Arrays.hashCode(mKey); a null key therefore hashes to 31.
     */
    private void precalcHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(mKey);
        mHashcode = result;


    }

    /**
     * force a fast and direct update colliding with the usual update policies of keys
     *
     * @param key
     * @param hashcode
     */
    void set(byte[] key, int hashcode) {
        // No recomputation happens here, so a hashcode that does not match the key breaks HashMap
        // lookups.
        mKey = key;
        mHashcode = hashcode;
    }

    @Override
    public String toString() {
        return "Key [mKey=" + Arrays.toString(mKey) + ", mHashcode=" + mHashcode + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a KString and a Key holding equal bytes are never
        // equal.
        if (getClass() != obj.getClass())
            return false;
        Key other = (Key) obj;
        if (!Arrays.equals(mKey, other.mKey))
            return false;
        return true;
    }

    public static void overrideData(Key info, byte[] key, int hashcode) {
        info.set(key, hashcode);
    }
}
