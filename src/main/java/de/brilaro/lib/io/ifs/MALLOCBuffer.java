package de.brilaro.lib.io.ifs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Uses ByteBuffer with malloc and FileChannel#read/write and represents a standard implementation maybe the slowest
 * one. For now the idea to use a file channel and its write/read methods instead of the corresponding bytebuffer preads
 * and pwrites has been removed. Because you have to carefully watch the position and which input stream is concurrently
 * used while reading or writing. This leads to a slow access and perf join points at all.
 * This implementation is useful for concurrency r/w and lower performance scenarios, where the amount of files are high
 * and medium (e.g. caching, messaging etc.)
 * <p/>
 * This implementation is probably thread safe
 */
public class MALLOCBuffer extends IOManager {

    /**
     * Reads and writes keep separate buffers, so a loaded buffer stays intact while a write buffer
     * is being filled; this is why concurrentReadWrite returns true.
     */
    private ByteBuffer _readBuffer;
    private ByteBuffer _writeBuffer;

    //reduces allocation of bytebuffers, because they are maybe different
    private ByteBuffer prepareReadNextBuffer(int len) {
        // The buffer is reused and only grows, so after a call with len 4096 a later call with len
        // 100 returns the same 4096-byte buffer limited to 100.
        if (_readBuffer == null || _readBuffer.capacity() < len) {
            _readBuffer = ByteBuffer.allocateDirect(len);
        }
        return _readBuffer;
    }

    //reduces allocation of bytebuffers, because they are maybe different
    private ByteBuffer prepareWriteNextBuffer(int len) {
        if (_writeBuffer == null || _writeBuffer.capacity() < len) {
            _writeBuffer = ByteBuffer.allocateDirect(len);
        }
        return _writeBuffer;
    }

    @Override
    public void init(RandomAccessFile rf, FileChannel f) throws IOException {
        super.init(rf, f);

    }

    /**
     * Returns the write buffer with position 0, the mark at 0 and the limit at len; store resets
     * to the mark, so everything put between them is written.
     */
    @Override
    public ByteBuffer prepareBufferForWrite(int pos, int len) {
        ByteBuffer bb = prepareWriteNextBuffer(len);
        ((Buffer) bb).clear();
        ((Buffer) bb).mark();
        ((Buffer) bb).limit(len);
        return bb;
    }

    /**
     * The buffer is only valid until the next load, because later loads reuse and overwrite it.
     */
    @Override
    public ByteBuffer load(int pos, int len) throws IOException {
        ByteBuffer bb = prepareReadNextBuffer(len);
        ((Buffer) bb).clear();
        ((Buffer) bb).mark();
        ((Buffer) bb).limit(len);
        // A single positional read may fill fewer than len bytes, for example at end of file; the
        // rest of the buffer then keeps older content.
        _f.read(bb, pos);
        ((Buffer) bb).reset();
        return bb;
    }

    /**
     * The reset rewinds to the mark set by prepareBufferForWrite, so bb must come from that method
     * or carry a mark at its start.
     */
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
     * Yep, reads and writes use separate buffers here.
     */
    @Override
    public boolean concurrentReadWrite() {
        return true;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Dropping the references lets the direct buffers be reclaimed; a later prepare or load
        // allocates new ones.
        _readBuffer = null;
        _writeBuffer = null;
    }
}
