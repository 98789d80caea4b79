/*
 * Keeps content in a byte array with a logical size mSize and one shared position mPos. A
 * DataInputStream and a DataOutputStream wrap anonymous streams that read and write the array at
 * mPos, so the DataInput and DataOutput methods just delegate to them. Writes grow the array
 * through ensure, which also sets the changed flag. readLine and skipBytes work on the array
 * directly, and sync and close do nothing.
 */
package io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A RandomAccess on a byte array, which grows as it is written past its end.
 */
public class RandomAccessArray implements RandomAccess {
    /**
     * This may be longer than the content and is replaced by a larger copy when a write grows it,
     * so an array obtained earlier from getBuffer no longer sees later writes.
     */
    private byte[] mBuffer;
    /**
     * Content length, never above mBuffer.length.
     */
    private int mSize;
    /**
     * setPosition may place this beyond mSize. Reads there hit the end, and a write there extends
     * mSize to the end of that write.
     */
    private int mPos;
    /**
     * Set by every write, through ensure, and by a truncate that shrinks the content; it is
     * cleared only through setChangedFlag.
     */
    private boolean mChanged;

    private final DataInputStream mIn = new DataInputStream(new InputStream() {
        @Override
        public int read() {
            // The & 0xff maps bytes to 0..255, so a byte 0xFF is not mistaken for the end marker
            // -1.
            return mPos < mSize ? mBuffer[mPos++] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // A zero-length read returns 0 even at the end, as the InputStream contract requires.
            if (len == 0) {
                return 0;
            }
            // For example, with mSize 10, mPos 8 and len 5, n is 2. With mPos at or beyond mSize,
            // n is not positive and the read reports the end.
            int n = Math.min(len, mSize - mPos);
            if (n <= 0) {
                return -1;
            }
            System.arraycopy(mBuffer, mPos, b, off, n);
            mPos += n;
            return n;
        }
    });

    private final DataOutputStream mOut = new DataOutputStream(new OutputStream() {
        @Override
        public void write(int b) {
            // ensure runs before the store so the index is in range, and it marks the content
            // changed.
            ensure(mPos + 1);
            mBuffer[mPos++] = (byte) b;
            // mSize grows only when writing past the old end. With size 10 and position 4, a
            // 3-byte write leaves the position at 7 and the size at 10.
            mSize = Math.max(mSize, mPos);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            ensure(mPos + len);
            System.arraycopy(b, off, mBuffer, mPos, len);
            mPos += len;
            mSize = Math.max(mSize, mPos);
        }
    });

    /**
     * Uses the first size bytes of buffer as the content.
     */
    public RandomAccessArray(byte[] buffer, int size) {
        // The array is stored without copying, so writes that fit in it change the caller's array.
        // The position starts at 0.
        mBuffer = buffer;
        mSize = size;
    }

    private void ensure(int size) {
        mChanged = true;
        if (size > mBuffer.length) {
            // The array grows to at least double its length: a length of 16 needing 17 becomes 32,
            // while needing 40 gives 40.
            mBuffer = Arrays.copyOf(mBuffer, Math.max(size, mBuffer.length * 2));
        }
    }

    protected boolean isChanged() {
        return mChanged;
    }

    protected void setChangedFlag(boolean changed) {
        mChanged = changed;
    }

    /**
     * The backing array; only its first getBufferSize() bytes are content.
     */
    public byte[] getBuffer() {
        return mBuffer;
    }

    public int getBufferSize() {
        return mSize;
    }

    @Override
    public long getPosition() {
        return mPos;
    }

    @Override
    public void setPosition(long position) throws IOException {
        // The position must fit an int array index, but it may lie past mSize.
        if (position < 0 || position > Integer.MAX_VALUE) {
            throw new IOException("invalid position " + position);
        }
        mPos = (int) position;
    }

    @Override
    public void seek(long offset, Origin origin) throws IOException {
        // Offsets are relative and may be negative: with size 100, seek(-4, SEEK_END) gives
        // position 96. setPosition does the range check.
        switch (origin) {
            case SEEK_SET:
                setPosition(offset);
                break;
            case SEEK_CUR:
                setPosition(mPos + offset);
                break;
            case SEEK_END:
                setPosition(mSize + offset);
                break;
            default:
                throw new IOException("unknown origin " + origin);
        }
    }

    @Override
    public void truncate(long size) throws IOException {
        // Only shrinking has an effect, and a larger size leaves the content as it is. The array
        // keeps its length, and the position is pulled back to the new end.
        if (size < mSize) {
            mSize = (int) size;
            mPos = Math.min(mPos, mSize);
            mChanged = true;
        }
    }

    /**
     * Content lives only in memory, so there is nothing to write through.
     */
    @Override
    public void sync() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        mIn.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        mIn.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) {
        // Clamped to the bytes remaining, so a negative n or a position past the end skips 0.
        int skip = Math.max(0, Math.min(n, mSize - mPos));
        mPos += skip;
        return skip;
    }

    @Override
    public boolean readBoolean() throws IOException {
        return mIn.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return mIn.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return mIn.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return mIn.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return mIn.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return mIn.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return mIn.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return mIn.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return mIn.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return mIn.readDouble();
    }

    /**
     * A line ends at \n, \r or \r\n; null at the end of the content.
     */
    @Override
    public String readLine() throws IOException {
        // At the end, null is returned, while an empty line inside the content gives "".
        if (mPos >= mSize) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        while (mPos < mSize) {
            // Each byte becomes one char with no UTF-8 decoding, so only single-byte text reads
            // back unchanged.
            char c = (char) (mBuffer[mPos++] & 0xff);
            if (c == '\n') {
                break;
            }
            if (c == '\r') {
                // \r\n counts as one terminator: "ab\r\ncd" reads as "ab", then "cd".
                if (mPos < mSize && mBuffer[mPos] == '\n') {
                    mPos++;
                }
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public String readUTF() throws IOException {
        return mIn.readUTF();
    }

    @Override
    public void write(int b) throws IOException {
        mOut.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        mOut.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mOut.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        mOut.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        mOut.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        mOut.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        mOut.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        mOut.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        mOut.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        mOut.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        mOut.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        mOut.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        mOut.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        mOut.writeUTF(s);
    }
}
