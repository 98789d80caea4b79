package de.brilaro.lib.io.ifs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Strategy for reading and writing a volume file; init must run before any load or store.
 */
public abstract class IOManager
{

    protected FileChannel _f;

    protected RandomAccessFile _rf;


    public void init(RandomAccessFile rf, FileChannel f) throws IOException
    {
        this._f= f;
        this._rf = rf;
    }

    public void close() throws IOException
    {
        // Forces data and metadata to disk before closing; calling close twice fails on the nulled
        // fields.
        _f.force(true);
        _f.close();
        _f = null;
        _rf.close();
        _rf = null;
    }

    /**
     * Reports whether reads and writes may run at the same time on this manager.
     */
    public abstract boolean concurrentReadWrite();


    public abstract ByteBuffer prepareBufferForWrite(int pos, int len);

    public abstract void flush() throws IOException;

    /**
     * The returned ByteBuffer must have a position at 0.
     *
     * @param pos the position in the file
     * @param len the minimum amount of data to load ( it is ok to load more )
     * @return byte buffer with at least len bytes
     */
    public abstract ByteBuffer load(int pos, int len) throws IOException;


    /**
     * Writes the bytes of bb to the file starting at pos.
     */
    public abstract void store(int pos,ByteBuffer bb) throws IOException;
}
