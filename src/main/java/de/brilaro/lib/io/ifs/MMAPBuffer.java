package de.brilaro.lib.io.ifs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Uses an implementation of a not thread-safe memory mapped mode with MappedByteBuffer.
 * This implementation introduces very high throughput periods as well as high until unbound drainings possible.
 * It can be seen like a nonblocking queue for writing performance. This occurs also while read access is using the same
 * buffer.
 * <p/>
 * This implementation is probably not thread safe
 */
public class MMAPBuffer extends IOManager {
    /**
     * One mapping covers the whole file, and every load and prepare repositions this same buffer,
     * so a buffer from prepareBufferForWrite is only valid until the next call; load returns a view
     * of the record that starts at 0.
     */
    private MappedByteBuffer _readWriteBuffer;

    @Override
    public void init(RandomAccessFile rf, FileChannel f) throws IOException {
        super.init(rf, f);
        // The mapping covers only the file size at init, so a pos plus len beyond that size makes
        // limit throw IllegalArgumentException.
        _readWriteBuffer = _f.map(FileChannel.MapMode.READ_WRITE, 0, _f.size());
    }

    @Override
    public void flush() {
        _readWriteBuffer.force();
    }

    /**
     * Forces mapped changes to disk before closing the channel; the mapping itself stays valid
     * until garbage collected.
     */
    @Override
    public void close() throws IOException {
        flush();
        _f.close();
        ((Buffer) _readWriteBuffer).clear();
    }

    /**
     * Data written here goes straight into the mapped file; store only checks which buffer was
     * passed and copies nothing.
     */
    @Override
    public ByteBuffer prepareBufferForWrite(int pos, int len) {
        ((Buffer) _readWriteBuffer).clear();
        ((Buffer) _readWriteBuffer).position(pos);
        ((Buffer) _readWriteBuffer).limit(pos + len);
        ((Buffer) _readWriteBuffer).mark();
        return _readWriteBuffer;
    }

    @Override
    public ByteBuffer load(int pos, int len) {
        ((Buffer) _readWriteBuffer).clear();
        ((Buffer) _readWriteBuffer).position(pos);
        ((Buffer) _readWriteBuffer).limit(pos + len);
        ((Buffer) _readWriteBuffer).mark();
        return _readWriteBuffer.slice();
    }

    @Override
    public void store(int pos, ByteBuffer bb) {
        // Only the shared mapped buffer can be stored, since writes already landed in the mapping
        // during prepareBufferForWrite.
        if (bb != _readWriteBuffer) {
            throw new IllegalArgumentException("your call does not make sense");
        }
        //pos thing has always been set while prepareWrite
    }

    /**
     * <p/>
     * Nope, this implementation is not concurrent read write save. There is
     * only one buffer and if you are appending a high write throughput,
     * this affects the reads and vise versa. Also multi threaded read write
     * access not lead to good results.
     */
    @Override
    public boolean concurrentReadWrite() {
        return false;
    }


}
