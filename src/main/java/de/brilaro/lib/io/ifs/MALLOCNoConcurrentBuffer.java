package de.brilaro.lib.io.ifs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Uses ByteBuffer with malloc and FileChannel#read/write and represents a standard implementation maybe the slowest one.
 * For now the idea to use a file channel and its write/read methods instead of the corresponding bytebuffer preads and
 * pwrites has been removed. Because you have to carefully watch the position and which input stream is concurrently
 * used while reading or writing. These leads to a slow access and perf join point at all.
 * This implementation is useful for non-concurrency r/w and lower performance scenarios, where the amount of files are high
 * and medium (e.g. caching, messaging etc.)
 * <p/>
 * This implementation is probably not thread safe
 */
public class MALLOCNoConcurrentBuffer extends IOManager {
    /**
     * One buffer serves both load and prepareBufferForWrite, so a load overwrites data being
     * prepared for writing and the reverse; callers must not interleave the two.
     */
    private ByteBuffer _readWriteBuffer;

    //reduces allocation of bytebuffers, because they are maybe different
    private ByteBuffer prepareWriteNextBuffer(int len) {
        // The shared buffer only grows; its capacity is the largest len requested since the last
        // close.
        if (_readWriteBuffer == null || _readWriteBuffer.capacity() < len) {
            _readWriteBuffer = ByteBuffer.allocateDirect(len);
        }
        return _readWriteBuffer;
    }


    @Override
    public void init(RandomAccessFile rf, FileChannel f) throws IOException {
        super.init(rf, f);

    }

    @Override
    public ByteBuffer prepareBufferForWrite(int pos, int len) {
        ByteBuffer bb = prepareWriteNextBuffer(len);
        ((Buffer) bb).clear();
        ((Buffer) bb).mark();
        ((Buffer) bb).limit(len);
        return bb;
    }

    /**
     * Returns the same object as prepareBufferForWrite, with position reset to the start and limit
     * at len.
     */
    @Override
    public ByteBuffer load(int pos, int len) throws IOException {
        ByteBuffer bb = prepareWriteNextBuffer(len);
        ((Buffer) bb).clear();
        ((Buffer) bb).mark();
        ((Buffer) bb).limit(len);
        _f.read(bb, pos);
        ((Buffer) bb).reset();
        return bb;
    }

    @Override
    public void store(int pos, ByteBuffer bb) throws IOException {
        ((Buffer) bb).reset();
        _f.write(bb, pos);
    }

    @Override
    public void flush() throws IOException {
        _f.force(true);
    }

    /**
     * <p/>
     * Nope, reads and writes share a single buffer here.
     */
    @Override
    public boolean concurrentReadWrite() {
        return false;
    }

    @Override
    public void close() throws IOException {
        super.close();
        _readWriteBuffer = null;
    }
}
