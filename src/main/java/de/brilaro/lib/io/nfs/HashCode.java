/*
 * Builds typed hash keys: the constructor sizes the key buffer by type, and subclasses fill it
 * through calculate or the MD5 helpers, which delegate digesting to NFSHelper. Equality compares
 * only the key bytes and the exact runtime class, so two subclasses with equal bytes are still
 * unequal.
 */
package de.brilaro.lib.io.nfs;

import java.io.Serializable;
import java.util.Arrays;

public abstract class HashCode extends Key implements Serializable {
    public static final int HC_JAVA = 0;

    public static final int HC_MD5 = 1;

    public static final int HC_NONE = 2;

    protected final int mHashCodeType;

    /**
     * Sizes mKey by type: 4 bytes for HC_JAVA, 16 for HC_MD5 and none for HC_NONE; any other value
     * is rejected.
     */
    protected HashCode(int hashCodeType) {
        this.mHashCodeType = hashCodeType;
        switch (hashCodeType) {
        case HC_JAVA:
            this.mKey = new byte[4];
            break;
        case HC_MD5:
            this.mKey = new byte[16];
            break;
        case HC_NONE:
            this.mKey = new byte[0];
            break;
        default:
            throw new IllegalArgumentException("HashCode type is unkown: " + hashCodeType);
        }

    }

    public byte[] getHashCode() {
        return this.mKey;
    }

    protected void calculateMD5(byte[]... data) {
        this.mKey = NFSHelper.getInstance().md5(data);
    }

    protected void calculateMD5(Key... data) {

        this.mKey = NFSHelper.getInstance().md5(data);
    }

    /**
     * Combines the hashCode of every argument, so a null argument fails with NullPointerException;
     * only HC_JAVA and HC_MD5 are handled, others end in IllegalStateException.
     */
    protected void calculate(Object... data) {
        int[] hashArray;
        int count = data.length;
        switch (this.mHashCodeType) {
        case HC_JAVA:
            // Folds with multiplier 31 and stores the result big-endian: h = 0x12345678 gives
            // 0x12, 0x34, 0x56, 0x78, since each left shift moves the wanted byte to the top
            // before the shift and byte cast.
            int h = 1;
            for (int i = 0; i < count; i++) {
                h = 31 * h + data[i].hashCode();
            }

            this.mKey[0] = (byte) (h >> 24);
            this.mKey[1] = (byte) ((h << 8) >> 24);
            this.mKey[2] = (byte) ((h << 16) >> 24);
            this.mKey[3] = (byte) ((h << 24) >> 24);
            break;
        case HC_MD5:
            // Each hash becomes four big-endian bytes, so three arguments give a 12-byte buffer
            // whose MD5 replaces the key.
            hashArray = new int[data.length];
            byte[] md = new byte[hashArray.length * 4];
            int index = 0;
            for (int i = 0; i < count; i++) {
                int val = data[i].hashCode();
                md[index] = (byte) (val >> 24);
                index++;
                md[index] = (byte) ((val << 8) >> 24);
                index++;
                md[index] = (byte) ((val << 16) >> 24);
                index++;
                md[index] = (byte) ((val << 24) >> 24);
                index++;
            }
            this.mKey = NFSHelper.getInstance().md5(md);
            break;
        default:
            throw new IllegalStateException("unkown hashcode type");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(this.mKey);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HashCode other = (HashCode) obj;
        if (!Arrays.equals(this.mKey, other.mKey))
            return false;
        return true;
    }

}
