/*
 * Wraps a byte array as a key whose hash and equality come from the array contents, so keys built
 * separately from equal bytes match in hash maps.
 */
package de.brilaro.lib.io.nfs;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A key of arbitrary length under which a value is stored in a partition.
 */
public class Key implements Serializable {

    protected byte[] mKey;

    protected Key() {
    }

    /**
     * Keeps the given array itself, so later writes to it change this key and its hash.
     */
    public Key(byte[] key) {
        mKey = key;
    }

    /**
     * Concatenates the parts in order.
     */
    public Key(byte[]... keys) {
        // Sums the part lengths, then copies each part at its running offset; ({1,2},{3}) gives
        // {1,2,3}, and a null part throws.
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
    }

    public byte[] getData() {
        return mKey;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Requires the exact same class, so a KInt never equals a plain Key with the same bytes.
        if (obj == null || getClass() != obj.getClass())
            return false;
        return Arrays.equals(mKey, ((Key) obj).mKey);
    }
}
