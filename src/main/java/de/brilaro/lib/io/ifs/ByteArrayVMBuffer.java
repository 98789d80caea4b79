/*
 * An IOManager that moves data through two reusable heap arrays. load reads file bytes into the
 * read array and returns it wrapped. prepareBufferForWrite hands out the wrapped write array,
 * which store then writes to the file. An array is replaced only when a request is longer than it,
 * so a later load or prepare overwrites what an earlier returned buffer shows.
 */
package de.brilaro.lib.io.ifs;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reuses one read array and one write array instead of allocating new memory for each access.
 * Not thread safe.
 */
public class ByteArrayVMBuffer extends IOManager
{
  
    /**
     * Both arrays start empty and their wrapping buffers stay null until the first request with a
     * positive length.
     */
    private byte[] _readArray = new byte[0];
    private ByteBuffer _readBuffer;
    private byte[] _writeArray = new byte[0];
    private ByteBuffer _writeBuffer;
   
   
    private ByteBuffer prepareReadNextBuffer(int len)
    {
        if (_readArray.length < len)
        {
            _readArray = new byte[len];          
            _readBuffer = ByteBuffer.wrap(_readArray);
        }
        return _readBuffer;
    }

    private ByteBuffer prepareWriteNextBuffer(int len)
    {
        if (_writeArray.length < len)
        {
            _writeArray = new byte[len];          
            _writeBuffer = ByteBuffer.wrap(_writeArray);
        }
        return _writeBuffer;
    }

    @Override
    public boolean concurrentReadWrite()
    {
        return true;
    }

    @Override
    public ByteBuffer prepareBufferForWrite(final int pos, final int len)
    {
        // clear then mark puts the mark at position 0 and limit(len) caps the writable area; store
        // relies on that mark.
        ByteBuffer bb = prepareWriteNextBuffer(len);
        ((Buffer) bb).clear();
        ((Buffer) bb).mark();
        ((Buffer) bb).limit(len);
        return bb;
    }

    @Override
    public void flush() throws IOException
    {

    }

    @Override
    public ByteBuffer load(final int pos, final int len) throws IOException
    {
        // Same setup as for writing, and reset returns to position 0, as the IOManager contract
        // for load requires.
        ByteBuffer bb = prepareReadNextBuffer(len);
        ((Buffer) bb).clear();
        ((Buffer) bb).mark();
        ((Buffer) bb).limit(len);
        ((Buffer) bb).reset();
        this._rf.seek(pos);
        _rf.read(_readArray, 0, len);
        return bb;
    }

    @Override
    public void store(final int pos, final ByteBuffer bb) throws IOException
    {
        // Only the buffer from prepareBufferForWrite is accepted, because the bytes are written
        // from _writeArray.
        if (bb!=this._writeBuffer)
        {
            throw new RuntimeException("you need to use the buffer I provided you in prepareBufferForWrite");
        }
      
        ((Buffer) bb).reset();
        // reset moved the position back to the mark at 0, so remaining() equals the len given to
        // prepareBufferForWrite; with len 8, 8 bytes are written at pos however many the caller
        // put.
        this._rf.seek(pos);
        _rf.write(_writeArray, 0, bb.remaining());
    }
}
