/*
 * Writes buffers into a FileChannel at an advancing absolute position, bounded to length bytes
 * from the start position unless length is negative.
 */
package de.brilaro.lib.io.nfs.impl.fs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class LocatedWriteableByteChannel
{
    private FileChannel mWrite;
    private long mPosition;
    private int mLength;
    private final long mOffset;

    public LocatedWriteableByteChannel(FileChannel write, long position, int length)
    {
        mWrite = write;
        mPosition = position;
        mLength = length;
        mOffset = position;
    }

    public void write(ByteBuffer buffer) throws IOException
    {
        // Room left is offset + length - position: offset 100, length 50 and position 130 leave
        // 20, so a 30-byte buffer fails before any write.
        if (mLength > -1 && buffer.remaining() > (mOffset + mLength - mPosition))
        {
            throw new IOException("bufferoverflow: remaining=" + buffer.remaining() + " available=" + (mOffset + mLength
                    - mPosition));
        }

        int w = mWrite.write(buffer, mPosition);
        mPosition += w;

    }

    public void close() throws IOException
    {
        mWrite.close();
    }



}
