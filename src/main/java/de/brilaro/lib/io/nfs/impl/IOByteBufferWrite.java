/*
 * Writes a caller-supplied ByteBuffer into a blob whose transfer type is
 * LocatedWriteableByteChannel. The buffer is set through setByteBuffer and written in onTransact.
 * onCommit or onFail then passes it to the subclass's onComplete and clears the field, so a fresh
 * buffer must be set before each transfer.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.BlobData;
import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.impl.fs.LocatedWriteableByteChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class IOByteBufferWrite implements IOTransferable<LocatedWriteableByteChannel> {

    private ByteBuffer mByteBuffer;

    @Override
    public Class<LocatedWriteableByteChannel> getTransferClass() {
        return LocatedWriteableByteChannel.class;
    }

    @Override
    public void onTransact(BlobData<LocatedWriteableByteChannel> blob) throws IOException {
        // Only the buffer's remaining bytes are handed over; the call itself decides how far the
        // position moves.
        blob.getDataAccessObject(0).write(mByteBuffer);
    }

    @Override
    public void onCommit() {
        onComplete(mByteBuffer, false);
        mByteBuffer = null;
    }

    @Override
    public void onFail(Throwable t) {
        onComplete(mByteBuffer, true);
        mByteBuffer = null;
    }

    /**
     * Internal method
     */
    public void setByteBuffer(ByteBuffer mByteBuffer) {
        this.mByteBuffer = mByteBuffer;
    }

    public abstract void onComplete(ByteBuffer buffer, boolean failed);

}
