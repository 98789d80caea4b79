/*
 * Holds one index row as used by the storage engines: the key bytes, a numeric oId, optional
 * inline data with its valid length, and a filename. getSize estimates the memory use for
 * MemCache, and copy returns a clone.
 */
package de.brilaro.optiety.nfsSQL;

import de.brilaro.lib.collections.MemCache;

public class KeyEntity implements Cloneable, MemCache.AllocatedObject {
    public String filename;
    public long oId;
    public byte[] key;
    public byte[] data;
    public long dataLength;
    @Override
    public int getSize() {
        int len = 0;
        len += key == null? 0 : key.length;
        len += 8; //oid
        // Counts two bytes per character of filename, plus 8 bytes each for oId and dataLength.
        len += filename == null ? 0 : filename.length()+filename.length();
        len += data != null ? data.length : 0;
        len += 8; //dataLength
        return len;
    }

    @Override
    public void free() {

    }

    @Override
    public KeyEntity clone() {
        KeyEntity c = new KeyEntity();
        // The clone shares the key array but gets its own copy of data.
        c.key = key;
        c.dataLength = dataLength;
        c.filename = filename;
        c.data = data == null ? null : data.clone();
        c.oId = oId;
        return c;
    }

    @Override
    public MemCache.AllocatedObject copy() {
        return clone();
    }
}
