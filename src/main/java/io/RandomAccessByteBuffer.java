/*
 * Keeps a growable, in-memory byte store behind the RandomAccess interface, with big-endian
 * DataInput/DataOutput-style reads and writes and a seekable cursor. The cursor is held twice, in
 * pos and in the ByteBuffer's own position, and each read or write moves both together. len is the
 * logical end of the content. The buffer's limit can be larger, and reads stop at len. Writes and
 * seeks past the limit go through ensureSize, which swaps in a larger buffer obtained from the
 * supplied reallocator.
 */
package io;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import std.Lang;
import std.Panic;

public class RandomAccessByteBuffer implements RandomAccess {
    /**
     * ensureSize replaces data with whatever this returns. Later get and put calls use that
     * buffer's current position, because seek sets the position only after growth.
     */
    public interface ByteBufferReallocator {
        ByteBuffer reallocate(@Nullable ByteBuffer old, int newSize) throws IOException;
    }

    /**
     * Scratch space reused by readLong and writeLong to move eight bytes in one bulk call.
     */
    private final byte[] readWriteBuffer = new byte[8];
    private ByteBuffer data;
    private ByteBufferReallocator reallocator;
    /**
     * Logical content length. Reads fail or stop here even when data's limit is larger.
     */
    private int len;
    /**
     * Kept equal to data's position. Methods that move one must also move the other.
     */
    private int pos;
    private boolean readOnly;
    /**
     * Set by checkWrite before the write is attempted, so it stays set even if the write then
     * fails.
     */
    private boolean changed;
    /**
     * Allocated lazily by readLine and kept between calls, growing when a line is longer.
     */
    private char[] lineBuffer;

    public RandomAccessByteBuffer(ByteBufferReallocator reallocator, ByteBuffer initialData) {
        this.reallocator = reallocator;
        this.data = initialData;
        // pos starts at 0 whatever initialData's position is, and the content is taken to be
        // everything up to its limit.
        this.len = initialData.limit();
    }

    /**
     * Called first by every mutator, so changed is marked before any bytes move.
     */
    private void checkWrite() throws IOException {
        if (this.readOnly) {
            throw new IOException("readonly buffer");
        }

        this.changed = true;
    }

    protected void setChangedFlag(boolean changed) {
        this.changed = changed;
    }

    protected boolean isChanged() {
        return this.changed;
    }


    /**
     * Shrinks or sets both the buffer limit and len. pos is left where it was.
     */
    @Override
    public void truncate(long size) throws IOException {
        this.checkWrite();

        ((Buffer) this.data).limit(Lang.castInt(size));
        this.len = Lang.castInt(size);
    }

    @Override
    public void setPosition(long position) throws IOException {
        this.seek(position, Origin.SEEK_SET);
    }

    @Override
    public long getPosition() throws IOException {
        return this.pos;
    }

    /**
     * Grows only when len reaches or passes the limit, to at least len + 1 bytes. With a limit of
     * 100, asking for 100 gives max(101, 200) = 200, and asking for 500 gives 501. Growing also
     * sets this.len to the requested value. An OutOfMemoryError from allocation surfaces as an
     * IOException.
     */
    private void ensureSize(int len) throws IOException {
        try {
            if (len >= this.data.limit()) {
                int newSize = Lang.castInt(Math.max(len + 1, this.data.limit() * 2L));
                this.data = this.reallocator.reallocate(this.data, newSize);
                this.len = len;
            }
        }
        catch (OutOfMemoryError oom) {
            throw new IOException(oom);
        }
    }

    @Override
    public void seek(long offset, Origin origin) throws IOException {
        // The offset is narrowed to int before the origin is added. For example, pos 10 with
        // SEEK_CUR and offset -4 gives 6.
        int newPos = Lang.castInt(offset);

        switch(origin) {
            case SEEK_SET:
                break;
            case SEEK_CUR:
                newPos += this.pos;
                break;
            case SEEK_END:
                newPos += this.len;
                break;
            default:
                throw new Panic();
        }

        // Negative targets are rejected before ensureSize, so a bad seek never grows the buffer.
        if (newPos < 0) {
            throw new IOException("offset is invalid " + offset + "->" + newPos);
        }

        this.ensureSize(newPos);

        this.pos = newPos;

        ((Buffer) this.data).position(this.pos);
    }

    @Override
    public void readFully(byte[] buf) throws IOException {
        this.readFully(buf, 0, buf.length);
    }

    @Override
    public void readFully(byte[] buf, int off, int count) throws IOException {
        // Checking against len up front reports an EOFException instead of letting the ByteBuffer
        // fail. Without it, bytes between len and the limit could also be read.
        this.checkEOF(count);

        this.data.get(buf, off, count);
        this.pos += count;
    }

    /**
     * With pos 6, len 8 and n 4, 10 > 8 throws with the message "6/8->10/8".
     */
    private void checkEOF(int n) throws EOFException {
        if (this.pos + n > this.len) {
            throw new EOFException(this.pos + "/" + this.len
                    + "->" + (this.pos + n) + "/" + this.len);
        }
    }

    @Override
    public int skipBytes(int n) throws IOException {
        // Positive n is clamped to what remains before len: with len 10, pos 8 and n 5, it skips
        // 2. A negative n passes through min unchanged and moves pos backwards.
        int skipped = Math.min(n, Math.max(0, this.len - this.pos));

        this.pos += skipped;
        if (this.pos >= 0) {
            ((Buffer) this.data).position(this.pos);
        }

        return skipped;
    }

    @Override
    public boolean readBoolean() throws IOException {
        this.checkEOF(1);

        byte b = this.data.get();
        this.pos += 1;

        // Only the byte value 1 reads as true. Any other byte, including other non-zero values,
        // reads as false.
        return b == 1;
    }

    @Override
    public byte readByte() throws IOException {
        this.checkEOF(1);

        byte b = this.data.get();
        this.pos += 1;

        return b;
    }

    @Override
    public int readUnsignedByte() throws IOException {
        this.checkEOF(1);

        byte b = this.data.get();
        this.pos += 1;

        return b & 0xFF;
    }

    /**
     * Unlike readByte, this returns -1 at len instead of throwing, which readLine relies on to
     * detect the end.
     */
    public int read() {
        if (this.pos >= this.len) {
            return -1;
        }

        byte b = this.data.get();
        this.pos += 1;

        return b & 0xFF;
    }

    @Override
    public short readShort() throws IOException {
        // Java evaluates the left operand first, so the first byte read becomes the high byte
        // (big-endian).
        return (short) ((this.readUnsignedByte() << 8) + (this.readUnsignedByte() << 0));
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return (this.readUnsignedByte() << 8) + (this.readUnsignedByte() << 0);
    }

    @Override
    public char readChar() throws IOException {
        return (char) ((this.readUnsignedByte() << 8) + (this.readUnsignedByte() << 0));
    }

    @Override
    public int readInt() throws IOException {
        // Big-endian: the bytes 00 00 01 02 give 258.
        return ((this.readUnsignedByte() << 24) + (this.readUnsignedByte() << 16) + (this.readUnsignedByte() << 8)
                + (this.readUnsignedByte() << 0));
    }

    @Override
    public long readLong() throws IOException {
        // Byte 0 is not masked because its sign-extension bits are shifted out past bit 63. Bytes
        // 5–7 fit in a positive int, so they need no long cast.
        this.readFully(this.readWriteBuffer, 0, 8);

        return (((long)this.readWriteBuffer[0] << 56) +
                ((long)(this.readWriteBuffer[1] & 255) << 48) +
                ((long)(this.readWriteBuffer[2] & 255) << 40) +
                ((long)(this.readWriteBuffer[3] & 255) << 32) +
                ((long)(this.readWriteBuffer[4] & 255) << 24) +
                ((this.readWriteBuffer[5] & 255) << 16) +
                ((this.readWriteBuffer[6] & 255) <<  8) +
                ((this.readWriteBuffer[7] & 255) <<  0));
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(this.readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(this.readLong());
    }

    @Override
    public String readLine() throws IOException {
        // Each byte becomes one char in the range 0–255, so multi-byte text encodings are not
        // decoded here.
        char[] buf = this.lineBuffer;

        if (buf == null) {
            buf = this.lineBuffer = new char[128];
        }

        int n = buf.length;
        int numChars = 0;
        int c;

        READ_LINE:
        while (true) {
            c = this.read();

            switch(c) {
                case '\r':
                    // A "\r\n" pair ends the line; any other byte after '\r' is pushed back
                    int next = this.read();
                    // A lone '\r' also ends the line. The byte after it is unread unless it is
                    // '\n' or the end of the content.
                    if (next != '\n' && next != -1) {
                        // Steps back one byte and resyncs the buffer position so the next read
                        // sees that byte again.
                        this.pos -= 1;
                        ((Buffer) this.data).position(this.pos);
                    }
                    // fall through
                case -1:
                case '\n':
                    break READ_LINE;
                default:
                    // n counts the free slots left. When a 128-char buffer is full, the new array
                    // has 256 chars and n becomes 256 - 128 - 1 = 127, because the slot about to
                    // be filled is already taken.
                    if (--n < 0) {
                        buf = new char[128 + numChars];
                        n = buf.length - numChars - 1;
                        System.arraycopy(this.lineBuffer, 0, buf, 0, numChars);
                        this.lineBuffer = buf;
                    }
                    buf[numChars++] = (char) c;
            }
        }

        // null is returned only when the end is hit before any char. An empty line such as "\n"
        // returns "".
        if (c == -1 && numChars == 0) {
            return null;
        }
        return String.copyValueOf(buf, 0, numChars);
    }

    @NotNull
    @Override
    public String readUTF() throws IOException {
        // The two-byte prefix counts encoded bytes, not chars, so str can never need more than
        // utfLen slots.
        int utfLen = this.readUnsignedShort();
        byte[] buf = new byte[utfLen];
        char[] str = new char[utfLen];

        this.readFully(buf, 0, utfLen);

        int c, char2, char3;
        int count = 0;
        int strIdx = 0;
        while (count < utfLen) {
            // The fast path copies leading ASCII bytes directly until the first byte above 127.
            if ((c = buf[count] & 0xff) > 127) {
                break;
            }
            count++;
            str[strIdx++] = (char) c;
        }

        while (count < utfLen) {
            c = buf[count] & 0xff;
            // The high nibble of the lead byte selects a 1-, 2- or 3-byte sequence, as in modified
            // UTF-8.
            switch (c >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx*/
                    count++;
                    str[strIdx++] = (char) c;
                    break;
                case 12: case 13:
                    /* 110x xxxx   10xx xxxx*/
                    count += 2;

                    // count is advanced before this check so that a sequence cut off by utfLen is
                    // caught.
                    if (count > utfLen) {
                        throw new UTFDataFormatException(
                                "malformed input: partial character at end");
                    }

                    char2 = buf[count-1];
                    if ((char2 & 0xC0) != 0x80) {
                        throw new UTFDataFormatException(
                                "malformed input around byte " + count);
                    }

                    // For the bytes C3 A9: (0x03 << 6) | 0x29 = 0xE9.
                    str[strIdx++] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    count += 3;

                    if (count > utfLen) {
                        throw new UTFDataFormatException(
                                "malformed input: partial character at end");
                    }

                    char2 = buf[count-2];
                    char3 = buf[count-1];

                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
                        throw new UTFDataFormatException(
                                "malformed input around byte " + (count-1));
                    }

                    str[strIdx++] = (char)(((c & 0x0F) << 12) |
                            ((char2 & 0x3F) << 6) |
                            ((char3 & 0x3F) << 0));
                    break;
                // A continuation byte in lead position, or a 1111 lead byte, is rejected.
                // Four-byte sequences are not accepted.
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new UTFDataFormatException(
                            "malformed input around byte " + count);
            }
        }
        // The number of chars produced may be less than utflen
        return new String(str, 0, strIdx);
    }

    /**
     * len only grows. Overwriting bytes inside the existing content leaves it unchanged.
     */
    private void incWrite(int n) {
        this.pos += n;

        int excess = this.pos - this.len;
        if (excess > 0) {
            this.len += excess;
        }
    }

    @Override
    public void write(int b) throws IOException {
        this.checkWrite();

        // The buffer must have room for pos + 1 before put, or the ByteBuffer would overflow.
        this.ensureSize(this.pos + 1);
        this.data.put((byte) b);
        this.incWrite(1);
    }

    @Override
    public void write(byte[] buf) throws IOException {
        this.checkWrite();

        this.write(buf, 0, buf.length);
    }

    @Override
    public void write(byte[] buf, int off, int count) throws IOException {
        this.checkWrite();

        this.ensureSize(this.pos + count);
        this.data.put(buf, off, count);
        this.incWrite(count);
    }

    @Override
    public void writeBoolean(boolean z) throws IOException {
        this.checkWrite();

        this.ensureSize(this.pos + 1);
        // Writes 1 or 0, matching readBoolean's test for 1.
        this.data.put(z ? (byte)1 : (byte)0);
        this.incWrite(1);
    }

    @Override
    public void writeByte(int b) throws IOException {
        this.checkWrite();

        this.ensureSize(this.pos + 1);
        this.data.put((byte) (b >>> 0 & 0xff));
        this.incWrite(1);
    }

    @Override
    public void writeShort(int v) throws IOException {
        this.checkWrite();

        // Each byte goes through write(int), so each one checks the size separately, high byte
        // first.
        this.write(v >>> 8 & 0xff);
        this.write(v >>> 0 & 0xff);
    }

    @Override
    public void writeChar(int v) throws IOException {
        this.checkWrite();

        this.write(v >>> 8 & 0xff);
        this.write(v >>> 0 & 0xff);
    }

    @Override
    public void writeInt(int v) throws IOException {
        this.checkWrite();

        this.write(v >>> 24 & 0xff);
        this.write(v >>> 16 & 0xff);
        this.write(v >>> 8 & 0xff);
        this.write(v >>> 0 & 0xff);
    }

    @Override
    public void writeLong(long v) throws IOException {
        this.checkWrite();

        // Packs the value big-endian into the scratch array so that a single bulk write is enough.
        this.readWriteBuffer[0] = (byte) (v >>> 56);
        this.readWriteBuffer[1] = (byte) (v >>> 48);
        this.readWriteBuffer[2] = (byte) (v >>> 40);
        this.readWriteBuffer[3] = (byte) (v >>> 32);
        this.readWriteBuffer[4] = (byte) (v >>> 24);
        this.readWriteBuffer[5] = (byte) (v >>> 16);
        this.readWriteBuffer[6] = (byte) (v >>>  8);
        this.readWriteBuffer[7] = (byte) (v >>>  0);
        this.write(this.readWriteBuffer, 0, 8);
    }

    @Override
    public void writeFloat(float f) throws IOException {
        this.checkWrite();

        this.writeInt(Float.floatToIntBits(f));
    }

    @Override
    public void writeDouble(double d) throws IOException {
        this.checkWrite();

        this.writeLong(Double.doubleToLongBits(d));
    }

    @Override
    public void writeBytes(String s) throws IOException {
        this.checkWrite();

        int len = s.length();

        for (int i = 0; i < len; i++) {
            // Only the low 8 bits of each char are kept, and the high byte is dropped.
            this.write((byte) s.charAt(i));
        }
    }

    @Override
    public void writeChars(String s) throws IOException {
        this.checkWrite();

        int len = s.length();

        for (int i = 0; i < len; i++) {
            int v = s.charAt(i);
            // Two big-endian bytes per char, the layout readChar reads back.
            this.write(v >>> 8 & 0xFF);
            this.write(v >>> 0 & 0xFF);
        }
    }

    @Override
    public void writeUTF(String s) throws IOException {
        this.checkWrite();

        int strLen = s.length();

        // The first pass only sizes the output. A NUL char counts as 2 bytes because modified
        // UTF-8 never emits a 0x00 byte.
        int utfLen = 0;
        for (int i = 0; i < strLen; i++) {
            int c = s.charAt(i);

            if ((c >= 0x0001) && (c <= 0x007F)) {
                utfLen++;
            }
            else if (c > 0x07FF) {
                utfLen += 3;
            }
            else {
                utfLen += 2;
            }
        }

        // The length must fit the two-byte unsigned prefix that readUTF reads.
        if (utfLen > 65535) {
            throw new UTFDataFormatException(
                    "encoded string too long: " + utfLen + " bytes");
        }

        // Adds 2 for the length prefix written ahead of the encoded bytes.
        int bufLen = utfLen + 2;
        byte[] bytes = new byte[bufLen];
        int count = 0;

        bytes[count++] = (byte) (utfLen >>> 8 & 0xFF);
        bytes[count++] = (byte) (utfLen >>> 0 & 0xFF);

        int i = 0;
        // ASCII fast path: it stops at the first char that needs more than one byte, including
        // NUL.
        while (i < strLen) {
            int c = s.charAt(i);
            if (c < 0x0001 || c > 0x007F) {
                break;
            }
            bytes[count++] = (byte) c;
            i++;
        }

        for (; i < strLen; i++) {
            int c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                bytes[count++] = (byte) c;

            }
            else if (c > 0x07FF) {
                bytes[count++] = (byte) (0xE0 | c >> 12 & 0x0F);
                bytes[count++] = (byte) (0x80 | c >>  6 & 0x3F);
                bytes[count++] = (byte) (0x80 | c >>  0 & 0x3F);
            }
            else {
                // A NUL char encodes as C0 80 here, which readUTF's two-byte case decodes back to
                // 0.
                bytes[count++] = (byte) (0xC0 | c >>  6 & 0x1F);
                bytes[count++] = (byte) (0x80 | c >>  0 & 0x3F);
            }
        }

        // One bulk write, so the buffer grows at most once for the whole string.
        this.write(bytes, 0, bufLen);
    }

    /**
     * There is nothing to flush or release for an in-memory buffer.
     */
    @Override
    public void close() throws IOException {

    }

    @Override
    public void sync() throws IOException {

    }

    /**
     * Returns the logical length len, not the capacity of the backing buffer.
     */
    public int getBufferSize() {
        return this.len;
    }

    /**
     * Returns the live backing buffer. Its position is pos, and its limit may be beyond len.
     */
    public ByteBuffer getBuffer() {
        return this.data;
    }

    /**
     * Copies through a duplicate so that data's own position, and therefore pos, is left
     * untouched.
     */
    public byte[] toArray() {
        byte[] buf = new byte[this.len];

        ByteBuffer src = this.data.duplicate();
        ((Buffer) src).position(0);
        src.get(buf, 0, this.len);

        return buf;
    }
}
