package de.brilaro.keyvalue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Provided to write into the transactional backend. A user of this must
 * open at least an output stream (or file) to write, and then
 * should close it to prevent deadlocks and/or memory outages.
 */
public interface IWriteContext  {
    /**
     * Access the already existing file, the content of this file is directly mirrored into a transaction
     * by the implementation. Its really atomically
     * <p/>
     * Its highly recommended not to cache this instance within this instance or anywhere else between transactions..
     *
     * @return
     */
    File getAsFile() throws IOException, UnsupportedDataAccessException;


    /**
     * This uses a random access pattern for writing.
     *
     * @param dst   The absolute offset in the target stream.
     * @param src   The buffer where to read from
     * @param start The start offset in the source stream.
     * @param count The number of bytes to write.
     * @throws IOException, UnsupportedDataAccessException
     */
    void write(long dst, ByteBuffer src, int start, int count) throws IOException, UnsupportedDataAccessException;

    /**
     * This is a hint to potential quota mechanism. The given value is used as the possible size which this Write-Context
     * will deliver in the next written bytes. Note that the real size can be greater or smaller than that.
     * Later on determined values will of course outdo this previous one.
     *
     * @param size
     * @throws IOException
     */
    void prepare(long size) throws IOException;

    /**
     * Check this first; write may throw UnsupportedDataAccessException when it returns false.
     */
    boolean supportsWrite();

    /**
     * Check this first; getAsFile may throw UnsupportedDataAccessException when it returns false.
     */
    boolean supportsFile();

    /**
     * Check this first; getAsOutputStream may throw UnsupportedDataAccessException when it returns
     * false.
     */
    boolean supportsOutputStream();

    /**
     * To ensure a persistency and a serializable isolation level,
     * implementors must buffer it in some way contrary to just forward to an actual disk file stream.
     *
     * @return
     */
    OutputStream getAsOutputStream() throws IOException, UnsupportedDataAccessException;
}
