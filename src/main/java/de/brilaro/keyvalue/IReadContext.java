package de.brilaro.keyvalue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * A stream to read to a given key in the context of transaction.
 */
public interface IReadContext {

    /**
     * Check this first; getAsInputStream may throw UnsupportedDataAccessException when it returns
     * false.
     */
    boolean supportsInputStream();

    /**
     * Check this first; getAsFile may throw UnsupportedDataAccessException when it returns false.
     */
    boolean supportsFile();

    /**
     * May return true to enable the {@link #read(long, java.nio.ByteBuffer, int, int)} operation,
     * but needs not to, because some execution environments doesn't
     * support a random access to a file stream but fully supports the things of
     * the {@link #supportsFile()} method.
     *
     * @return
     */
    boolean supportsRead();


    /**
     * A stream of data which closing it causes the producer thread, to stop working.
     *
     * @return
     */
    InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException;

    /**
     * Provides unbuffered access to the actual stored data. Note that
     * there is no guarantee that the actual written data is available
     * at this point of time.
     * Note that as long the consumer of this file works like an anonymous or temporary
     * file, the service provider will hold a reading lock for this file.
     *
     * @return
     */
    File getAsFile() throws IOException, UnsupportedDataAccessException;


    /**
     * Copies length bytes from position src of the data into buffer starting at dstOffset. It may
     * throw BufferOverflowException when the buffer cannot hold length bytes, and should only be
     * used when supportsRead is true.
     */
    void read(long src, ByteBuffer buffer, int dstOffset, int length) throws IOException, UnsupportedDataAccessException, BufferOverflowException;


    /**
     * Returns the length of this data in bytes from the start of the underlying data source of this stage.
     * However, note that implementors are not bound to execute this immediately
     * or do other actually expensive operations.
     * Usually implementors can determine this simply by file, memory or other easy to cache
     * metadata.
     */
    long getSize() throws IOException;
}
