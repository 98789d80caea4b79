/*
 * Blocking ByteBuffer read and write on a synchronous PersistenceConnection. One IOByteBufferRead
 * and one IOByteBufferWrite are created with the view and reused by every call. Each call sets the
 * caller's buffer on them just before handing them to the connection. Buffers are filled or
 * drained in place, and their position is restored afterward through mark and reset.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.SynchronousPersistenceView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Synchronous view on a persistence connection for byte buffers.
 */
public class SyncBytebufferView implements SynchronousPersistenceView<ByteBuffer> {
    private PersistenceConnection mConnection;
    /**
     * Shared by every read call on this view; the buffer it holds is replaced on each call.
     */
    IOByteBufferRead mRead = new IOByteBufferRead() {
        @Override
        public void onComplete(ByteBuffer buffer, boolean failed) {
        }
    };

    IOByteBufferWrite mWrite = new IOByteBufferWrite() {

        @Override
        public void onComplete(ByteBuffer buffer, boolean failed) {
        }
    };


    public SyncBytebufferView(PersistenceConnection connection) {
        mConnection = connection;
        if (!mConnection.isSynchron()) {
            throw new IllegalArgumentException("only supporting synchronous connection");
        }
    }

    @Override
    public ByteBuffer read(String partition, Key hc, final ByteBuffer reuse) throws IOException {
        // Data is read into the given buffer, so null is rejected before any access.
        if (reuse == null) {
            throw new IllegalArgumentException("only supporting existing reuse buffer");
        }
        // Example: with position 0 and limit 4096 before the read, the transfer moves the position
        // and reset sets it back to 0, so the caller sees the data from the start. If the read
        // throws, reset is skipped and the position stays where the transfer left it.
        reuse.mark();

        mRead.setByteBuffer(reuse);
        mConnection.read(partition, hc,mRead);
        reuse.reset();
        return reuse;
    }

    @Override
    public void write(String partition, Key hc, final ByteBuffer object) throws IOException {
        if (object == null) {
            throw new IllegalArgumentException("need buffer");
        }
        // Mark and reset around the write leave the position where the caller had it, so the same
        // buffer can be written again or read back.
        object.mark();
        mWrite.setByteBuffer(object);
        mConnection.write(partition, hc, mWrite);
        object.reset();
    }

    @Override
    public boolean exists(String partition, Key hc) throws IOException {
        return mConnection.exists(partition, hc);
    }

    @Override
    public void delete(String partition, Key hc) throws IOException {
        mConnection.delete(partition, hc);
    }
}
