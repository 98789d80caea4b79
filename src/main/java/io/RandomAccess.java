package io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reads and writes at a movable position, like RandomAccessFile.
 */
public interface RandomAccess extends DataInput, DataOutput, Closeable {
    /**
     * Positions count bytes from the start of the content.
     */
    long getPosition() throws IOException;

    void setPosition(long position) throws IOException;

    void seek(long offset, Origin origin) throws IOException;

    /**
     * Cuts the content to the given size.
     */
    void truncate(long size) throws IOException;

    /**
     * Writes pending changes through to the device.
     */
    void sync() throws IOException;
}
