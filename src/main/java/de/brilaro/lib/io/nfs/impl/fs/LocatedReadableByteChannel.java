/*
 * Reads from one fixed region of a file channel, keeping its own position so that each read
 * continues where the previous one stopped.
 */
package de.brilaro.lib.io.nfs.impl.fs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads from a file channel within a region given by an offset and a length.
 */
public class LocatedReadableByteChannel {
    private long mPosition;
    private final long mOffset;
    private int mLength;
    private FileChannel mRead;

    public LocatedReadableByteChannel(FileChannel read, long offset, int length) {
        this.mRead = read;
        mPosition = offset;
        mLength = length;
        mOffset = offset;
    }

    public void read(ByteBuffer dst) throws IOException {
        // Example: offset 100, length 50 and position 120 allow a buffer with at most 30 bytes
        // remaining.
        if (dst.remaining() > (mOffset + mLength) - mPosition) {
            throw new IOException("buffer to large");
        }
        int read = mRead.read(dst, mPosition);
        mPosition += read;
    }

    public void close() throws IOException {
        mRead.close();
    }
}
