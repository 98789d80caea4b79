package de.brilaro.lib.io.ifs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Uses an implementation with a memory mapped buffer divided into read and write only. Here are read and write safe to
 * use. Assuming a single thread usage environment. This implementation introduces very high throughput periods as well
 * as high until unbound drainings possible. It can be seen like a nonblocking queue for writing performance. With only
 * less influence on the concurrent read performance.
 * <p/>
 * This implementation is probably not thread safe
 */
public class MMAPBufferCRW extends IOManager {

    /**
     * Two mappings of the same file region keep separate position and limit, so a load does not
     * disturb a pending write; both see the same bytes.
     */
    private MappedByteBuffer _readBuffer;
    private MappedByteBuffer _writeBuffer;

    @Override
    public void init(RandomAccessFile rf, FileChannel f) throws IOException {
        super.init(rf, f);
        // Both mappings cover only the file size at init; later growth of the file is not visible
        // through them.
        _readBuffer = _f.map(FileChannel.MapMode.READ_WRITE, 0, _f.size());
        _writeBuffer = _f.map(FileChannel.MapMode.READ_WRITE, 0, _f.size());
    }

    @Override
    public void flush() {
        // Forcing either mapping writes the dirty pages of the shared file region, so forcing only
        // the write mapping is enough.
        _writeBuffer.force();
    }

    @Override
    public void close() throws IOException {
        flush();
        _f.close();
        ((Buffer) _writeBuffer).clear();
        ((Buffer) _readBuffer).clear();
    }

    @Override
    public ByteBuffer prepareBufferForWrite(int pos, int len) {
        ((Buffer) _writeBuffer).clear();
        ((Buffer) _writeBuffer).position(pos);
        ((Buffer) _writeBuffer).limit(pos + len);
        ((Buffer) _writeBuffer).mark();
        return _writeBuffer;
    }

    @Override
    public ByteBuffer load(int pos, int len) {
        ((Buffer) _readBuffer).clear();
        ((Buffer) _readBuffer).position(pos);
        ((Buffer) _readBuffer).limit(pos + len);
        ((Buffer) _readBuffer).mark();
        return _readBuffer.slice();
    }

    @Override
    public void store(int pos, ByteBuffer bb) {
        // Passing the read buffer or a foreign buffer is rejected; the bytes are already in the
        // mapping.
        if (bb != _writeBuffer) {
            throw new IllegalArgumentException("your call does not make sense");
        }
        //pos thing has always been set while prepareWrite
    }

    /**
     * Absolutely usable
     */
    @Override
    public boolean concurrentReadWrite() {
        return true;
    }


}
