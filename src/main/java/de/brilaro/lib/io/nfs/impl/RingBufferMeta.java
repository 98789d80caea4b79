/*
 * Usage record per key for QuotaRingBuffer, stored as an int access count followed by two long
 * millisecond timestamps; read and write must keep that field order. relatedHashCode is not
 * serialized and is only set in memory during a purge.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Externalizable;
import de.brilaro.lib.io.nfs.Key;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * I am just a meta data holder for the ring buffer.
 */
class RingBufferMeta implements Externalizable<DataInputStream, DataOutputStream> {
    public int accessCount;
    public long lastAccessedAt;
    public long createdAt;
    public Key relatedHashCode;



    @Override
    public void read(DataInputStream in) throws IOException {
        accessCount = in.readInt();
        lastAccessedAt = in.readLong();
        createdAt = in.readLong();
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(accessCount);
        out.writeLong(lastAccessedAt);
        out.writeLong(createdAt);
    }

    @Override
    public RingBufferMeta clone() {
        RingBufferMeta o = new RingBufferMeta();
        o.accessCount = accessCount;
        o.lastAccessedAt = lastAccessedAt;
        o.createdAt = createdAt;

        return o;
    }

    public void reset() {
        // Only accessCount changes; both timestamps keep their values.
        accessCount = -1;
    }
}
