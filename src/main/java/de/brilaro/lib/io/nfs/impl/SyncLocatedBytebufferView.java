/*
 * Adapts a synchronous PersistenceConnection so that ByteBuffers can be read and written under one
 * partition, which is fixed when the view is built. Each operation forwards to the connection with
 * that partition. Reads and writes hand the caller's buffer to the connection through one callback
 * object per direction; each callback is kept in a field and bound to the new buffer on every
 * call. The buffer's position is marked before the transfer and reset after it, so callers get the
 * buffer back at the position they handed in.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.SynchronousLocatedPersistenceView;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A synchronous located persistence view backed by a
 * connection, providing ByteBuffers to read/write.
 *
 */
public class SyncLocatedBytebufferView
        implements
        SynchronousLocatedPersistenceView<ByteBuffer> {

    private PersistenceConnection mConnection;

    private String mPartition;

    /**
     * @param pc        a synchronous connection
     * @param partition the partition from the connection
     */
    public SyncLocatedBytebufferView(
            PersistenceConnection pc,
            String partition) {
        mConnection = pc;
        // Only synchronous connections are accepted, because read and write return the buffer as
        // soon as the connection call returns.
        if (!pc.isSynchron()) {
            throw new IllegalArgumentException(
                    "only supporting synchronous connection");
        }

        mPartition = partition;
    }

    /**
     * This one instance serves every read on this view, and setByteBuffer binds it to a new buffer
     * each time, so it always refers to the buffer of the latest call.
     */
    IOByteBufferRead mRead = new IOByteBufferRead() {
        @Override
        public void onComplete(ByteBuffer res, boolean async) {

        }

    };

    IOByteBufferWrite mWrite = new IOByteBufferWrite() {
        @Override
        public void onComplete(ByteBuffer res, boolean async) {

        }
    };

    /**
     * The mark records the caller's position. If the connection moves it, say from 0 to 100 after
     * filling 100 bytes, the reset puts it back to 0. The calls go through Buffer so that they
     * bind to the Buffer methods. A null reuse is refused because there would be no buffer to
     * fill.
     */
    @Override
    public ByteBuffer read(Key hc, ByteBuffer reuse)
            throws IOException {
        if (reuse == null) {
            throw new IllegalArgumentException(
                    "only supporting existing reuse buffer");
        }
        ((Buffer) reuse).mark();
        mRead.setByteBuffer(reuse);
        mConnection.read(mPartition, hc, mRead);
        ((Buffer) reuse).reset();
        return reuse;
    }

    /**
     * Write works like read: the mark and reset leave the caller's position unchanged, however
     * much the connection drains from the buffer.
     */
    @Override
    public void write(Key hc, ByteBuffer object) throws IOException {
        if (object == null) {
            throw new IllegalArgumentException("need buffer");
        }
        ((Buffer) object).mark();
        mWrite.setByteBuffer(object);
        mConnection.write(mPartition, hc, mWrite);
        ((Buffer) object).reset();
    }

    @Override
    public boolean exists(Key hc) throws IOException {
        return mConnection.exists(mPartition, hc);
    }

    @Override
    public void delete(Key hc) throws IOException {
        mConnection.delete(mPartition, hc);

    }

    @Override
    public String getPartition() {
        return mPartition;
    }

    @Override
    public PersistenceConnection getConnection() {
        return mConnection;
    }

    @Override
    public long getUsedBytes(Key hc) throws IOException {
        return mConnection.getUsedBytes(mPartition, hc);
    }

    @Override
    protected void finalize() throws Throwable {
        // The partition is flushed only when the garbage collector finalizes this view, not after
        // each write.
        mConnection.flush(mPartition);
        super.finalize();
    }
}
