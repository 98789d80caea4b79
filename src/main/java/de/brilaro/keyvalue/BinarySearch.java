/*
 * Writes and reads a read-only file of sorted byte-array keys, each mapped to a data blob, and
 * finds keys by binary search directly over the file. create lays out a version tag, the entry
 * count, all data blobs, then each key followed by its packed data location, and finally a table
 * of packed key locations. open checks the version and loads that table into memory. Each lookup
 * then reads from disk only the keys it probes, through ArrayData, whose buffer reuse follows the
 * cache strategy. Callers can get a blob's size, a bounded copy of it into a ByteBuffer, or an
 * InputStream over it, and can iterate the keys in sorted order.
 */
package de.brilaro.keyvalue;

import std.Lang;
import de.brilaro.core.lang.OperationNotSupportedException;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.lang.RuntimeIOException;

import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BinarySearch
{
    /**
     * CACHE_THREADLOCAL reuses one read buffer per thread, CACHE_SINGLEBUFFER uses one buffer and
     * one stream for the whole instance, and CACHE_NONE allocates on each read.
     */
    public static final int CACHE_THREADLOCAL = 0;

    public static final int CACHE_SINGLEBUFFER = 1;

    public static final int CACHE_NONE = 2;

    private static final boolean DEBUG = false;


    /**
     * Read by ArrayData.get and openInputstream on every call, so a change takes effect at the
     * next lookup.
     */
    private int mCacheStrategy = CACHE_NONE;

    private RandomAccessFile mFile;
    private FileChannel mChannel;

    /**
     * The number of keys, read from the file's second int.
     */
    private int mEntryCount;
    /**
     * The byte offset of the key header table, which fills the last mEntryCount*8 bytes of the
     * file.
     */
    private int mOffsetKeyHeader;
    /**
     * Holds the header table as ints: index 2i is key i's file offset and 2i+1 its length, both
     * big-endian, as ByteBuffer.wrap defaults to.
     */
    private IntBuffer mKeyAddressesLength;

    /**
     * Written as the file's first four bytes and compared in open. A file with any other value is
     * rejected.
     */
    public static final byte[] VERSION = new byte[]
    {
            0x0, 0x0, 0x0, 0x1
    };



    /**
     * Compares byte by byte as signed values, so 0x80 (-128) sorts before 0x7F. A prefix sorts
     * first: {1,2} against {1,2,3} returns -1. create sorts with this same order, which the search
     * depends on.
     */
    private static int compareArrays(byte[] lhs, int len1, byte[] rhs, int len2)
    {
        int i = 0;
        int count = (len1 <= len2) ? len1 : len2;
        while (i < count)
        {
            int diff = lhs[i] - rhs[i];
            if (diff != 0)
            {
                return diff;
            }
            i++;
        }
        return len1 - len2;
    }

    public interface DataCallback
    {
        /**
         * Returns a buffer with the data for key and sets len to the number of valid leading
         * bytes. Only those bytes are written.
         */
        byte[] getData(byte[] key, RefInt len);
    }

    /**
     * Sorts values in place, then writes the layout that open and binarySearch read back. Output
     * must start at file offset 0, because every stored location counts from there. Positions are
     * ints, so the file must stay under 2 GiB. Duplicate keys are all written, and a lookup
     * returns whichever one the search lands on.
     */
    public static void create(DataOutput output, List<byte[]> values, DataCallback callback) throws IOException
    {
        // sort the incoming values
        Collections.sort(values, new Comparator<byte[]>()
        {
            @Override
            public int compare(byte[] object1, byte[] object2)
            {
                return compareArrays(object1, object1.length, object2, object2.length);
            }
        });


        output.write(VERSION);

        // write entries count
        output.writeInt(values.size());

        // reserve space for the data location
        long[] dataLocation = new long[values.size()];

		/*
         * now write the values and remember where they are
		 */
        int pos = 4 + 4;
        RefInt len = new RefInt();
        for (int i = 0; i < values.size(); i++)
        {
            byte[] array = callback.getData(values.get(i), len);
            output.write(array, 0, len.get());
            // Packs the data offset and length. Blobs of 5 and 3 bytes land at 8 and 13, and the
            // keys then start at 16.
            dataLocation[i] = Lang.asLong(pos, len.get());
            pos += len.get();
        }
		
		/*
		 * now write all the keys and remember where
		 */
        long[] keysLocation = new long[values.size()];

        for (int i = 0; i < values.size(); i++)
        {
            byte[] array = values.get(i);
            output.write(array);

            // remember key offset and length; the key is followed by its data location
            keysLocation[i] = Lang.asLong(pos, array.length);

            pos += array.length;
            // These 8 bytes after each key are what ArrayData reads as the extra 8 and what
            // binarySearch decodes as the data location.
            output.writeLong(dataLocation[i]);
            pos += 8;
        }

		/*
		 * now write the key header table (pointing to the keys)
		 */
        for (int i = 0; i < values.size(); i++)
        {
            // The table ends the file, which lets open find it from the file length alone.
            output.writeLong(keysLocation[i]);
        }

    }


    public void open(File file) throws FileNotFoundException, IOException
    {
        mFile = new RandomAccessFile(file, "r");
        mChannel = mFile.getChannel();
        byte[] version = new byte[4];
        mFile.read(version);
        if (!Arrays.equals(version, BinarySearch.VERSION))
        {
            throw new IOException("incompatible version");
        }

        // mOffsetKeyHeader below depends on this count. For a 200-byte file with 3 entries, the
        // table starts at 200 - 24 = 176.
        mEntryCount = mFile.readInt();
        mOffsetKeyHeader = (int) mFile.length() - mEntryCount * 8;

        // read key header table into memory for later use
        mFile.seek(mOffsetKeyHeader);
        ByteBuffer buf = ByteBuffer.wrap(new byte[mEntryCount * 8]);
        // The channel shares the RandomAccessFile's position, so this reads from the offset just
        // sought.
        mChannel.read(buf);
        ((Buffer) buf).rewind();
        // Rewound first so the int view starts at entry 0.
        mKeyAddressesLength = buf.asIntBuffer();

        mArrayData = new ArrayData();


    }

    public void setCacheStrategy(int strategy)
    {
        mCacheStrategy = strategy;
    }

    private ArrayData mArrayData;

    /**
     * Reads key i together with its 8-byte data location, picking a buffer by mCacheStrategy. The
     * returned array can be longer than that; len tells the caller how many leading bytes are the
     * key, and the location follows right after them.
     */
    private class ArrayData
    {

        private ByteBuffer mSingleBuffer;

        private ThreadLocal<ByteBuffer> mKeyBuffer = new ThreadLocal<ByteBuffer>();

        public byte[] get(int entryIndex, RefInt len) throws IOException
        {
            int pos = entryIndex * 2;
            int length = mKeyAddressesLength.get(pos + 1);
            int newSize = length + 8;

            len.set(length);

            int address = mKeyAddressesLength.get(pos);
            switch (mCacheStrategy)
            {
                case CACHE_THREADLOCAL:
                {
                    ByteBuffer buffer = mKeyBuffer.get();
                    if (buffer == null || buffer.capacity() < newSize)
                    {
                        buffer = ByteBuffer.wrap(new byte[newSize]);
                        mKeyBuffer.set(buffer);
                    }


                    ((Buffer) buffer).rewind();
                    ((Buffer) buffer).limit(newSize);
                    // Positional channel reads leave the file pointer alone, so they don't disturb
                    // a single-buffer stream that reads through mFile.
                    mChannel.read(buffer, address);
                    // The next call on this thread overwrites this array, so the caller must
                    // finish with it first.
                    return buffer.array();
                }
                case CACHE_NONE:
                {
                    byte[] array = new byte[newSize];
                    ByteBuffer buffer = ByteBuffer.wrap(array);
                    mChannel.read(buffer, address);
                    return array;
                }
                case CACHE_SINGLEBUFFER:
                {
                    if (mSingleBuffer == null || mSingleBuffer.capacity() < newSize)
                    {
                        // Grows only when a longer key arrives. The one array is shared by all
                        // threads and by every call on this instance.
                        mSingleBuffer = ByteBuffer.wrap(new byte[newSize]);
                    }


                    ((Buffer) mSingleBuffer).rewind();
                    ((Buffer) mSingleBuffer).limit(newSize);
                    mChannel.read(mSingleBuffer, address);
                    return mSingleBuffer.array();
                }
                default:
                    throw new IllegalArgumentException();

            }
        }

    }

    public void close() throws IOException
    {
        mFile.close();
        // Clears only the calling thread's buffer; other threads keep theirs.
        mArrayData.mKeyBuffer.remove();
    }

    /**
     * The stream for CACHE_SINGLEBUFFER, built once and handed out again for every key. It is
     * separate from ArrayData's ByteBuffer of the same name.
     */
    private InputStream mSingleBuffer;
    /**
     * Set while that stream is handed out and cleared by its close.
     */
    private boolean mSingleStreamOpen;
    private long mSingleStreamEnd;

    /**
     * Returns null for an unknown key. CACHE_THREADLOCAL gets the same independent streams as
     * CACHE_NONE.
     */
    public InputStream openInputstream(byte[] key) throws IOException
    {
        switch (mCacheStrategy)
        {
            case CACHE_THREADLOCAL:
            {

                return openWithCacheNone(key);
            }
            case CACHE_NONE:
            {
                return openWithCacheNone(key);
            }
            case CACHE_SINGLEBUFFER:
            {
                return openWithCacheSingleBuffer(key);
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    private InputStream openWithCacheSingleBuffer(byte[] key) throws IOException
    {


        long el = binarySearch(mArrayData, 0, mEntryCount, key, key.length);
        if (el == -1)
            return null;

        // Checked after the search, so a missing key still returns null while a stream is open.
        if (mSingleStreamOpen)
            throw new IllegalStateException("cannot open stream while another is still open");
        mSingleStreamOpen = true;
        int offset = Lang.asFirstInt(el);
        int len = Lang.asSecondInt(el);

        // The stream stops at the entry's end.
        mSingleStreamEnd = (long) offset + len;
        // The stream reads through the shared file pointer, so this seek sets where it starts, and
        // a reused stream object picks up the new range.
        mFile.seek(offset);

        if (mSingleBuffer != null)
        {
            return mSingleBuffer;
        } else
        {
            mSingleBuffer = new InputStream()
            {
                @Override
                public int read() throws IOException
                {
                    // Each read stops at mSingleStreamEnd, so the stream never runs into the next
                    // blob.
                    if (mFile.getFilePointer() >= mSingleStreamEnd)
                        return -1;
                    return mFile.read();
                }

                @Override
                public int read(byte[] buffer) throws IOException
                {
                    long left = mSingleStreamEnd - mFile.getFilePointer();
                    if (left <= 0)
                        return -1;
                    return mFile.read(buffer, 0, (int) Math.min(left, buffer.length));
                }

                @Override
                public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
                {
                    long left = mSingleStreamEnd - mFile.getFilePointer();
                    if (left <= 0)
                        return -1;
                    return mFile.read(buffer, byteOffset, (int) Math.min(left, byteCount));
                }

                @Override
                public void close() throws IOException
                {
                    super.close();
                    // Only this lets the next single-buffer open succeed.
                    mSingleStreamOpen = false;

                }
            };
            return mSingleBuffer;
        }
    }

    /**
     * Each stream keeps its own offset and uses positional channel reads, so several can be open
     * at once without interfering.
     */
    private InputStream openWithCacheNone(byte[] key) throws IOException
    {
        long el = binarySearch(mArrayData, 0, mEntryCount, key, key.length);
        if (el == -1)
        {
            return null;
        } else
        {
            return new InputStream()
            {
                int offset = Lang.asFirstInt(el);

                int size = Lang.asSecondInt(el);

                // file position right behind the entry's data
                int end = offset + size;

                @Override
                public int read() throws IOException
                {
                    // all data of the entry has been read
                    if (offset >= end)
                    {
                        return -1;
                    }

                    ByteBuffer buf = ByteBuffer.allocate(1);
                    // Reads one byte at the stream's own offset, independent of the shared file
                    // pointer.
                    mChannel.read(buf, offset);

                    ((Buffer) buf).rewind();

                    offset++;

                    byte b = buf.get();

                    return b & 0xff;
                }

                @Override
                public int read(byte[] buffer) throws IOException
                {
                    if (offset >= end)
                    {
                        return -1;
                    }
                    // The limit caps the read at the bytes left in the entry. With 3 left and a
                    // 10-byte buffer, at most 3 are read.
                    ByteBuffer buf = ByteBuffer.wrap(buffer);
                    ((Buffer) buf).limit(Math.min(end - offset, buffer.length));
                    int read = mChannel.read(buf, offset);
                    if (read > 0)
                    {
                        offset += read;
                    }
                    return read;

                }

                @Override
                public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
                {
                    if (offset >= end)
                    {
                        return -1;
                    }
                    // wrap sets the limit to byteOffset plus the smaller of the bytes left and
                    // byteCount, so the read stays inside both the entry and the requested slice.
                    ByteBuffer buf = ByteBuffer.wrap(buffer, byteOffset, Math.min(end - offset, byteCount));
                    int read = mChannel.read(buf, offset);
                    if (read > 0)
                    {
                        offset += read;
                    }
                    return read;
                }

            };
        }
    }

    /**
     * Returns the blob's length in bytes, or -1 when the key is absent.
     */
    public int getSize(byte[] key) throws IOException
    {
        long el = binarySearch(mArrayData, 0, mEntryCount, key, key.length);
        if (el == -1)
        {
            return -1;
        } else
        {
            int len = Lang.asSecondInt(el);
            return len;
        }
    }

    /**
     * Returns if the given key exists
     */
    public boolean exists(byte[] key) throws IOException
    {
        return getSize(key) != -1;
    }

    /**
     * Copies the key's data, starting offset bytes into its blob, into buffer at index
     * offsetTarget. The limit is the smaller of capacity and the blob size, taken as an absolute
     * index. For a blob at 100 of size 50, offset 10, offsetTarget 0 and capacity 20, it reads up
     * to 20 bytes from file position 110. Returns the channel's byte count and throws IOException
     * for an unknown key.
     */
    public int read(byte[] key, int offset, ByteBuffer buffer, int offsetTarget, int capacity) throws IOException
    {


        long el = binarySearch(mArrayData, 0, mEntryCount, key, key.length);
        if (el == -1)
        {
            throw new IOException("key is unkown");
        } else
        {
            ((Buffer) buffer).clear();
            ((Buffer) buffer).position(offsetTarget);

            ((Buffer) buffer).limit(Math.min(capacity, Lang.asSecondInt(el)));
            // The first int of el is the data offset, so reading starts offset bytes into the entry.
            return mChannel.read(buffer, offset + Lang.asFirstInt(el));
        }
    }


    /**
     * Walks the keys in stored, sorted order and returns each as a new array holding just the key
     * bytes.
     */
    public Iterator<byte[]> iterator()
    {
        return new Iterator<byte[]>()
        {

            RefInt tmp = new RefInt();

            int pos;

            @Override
            public boolean hasNext()
            {
                return pos < mEntryCount;
            }

            @Override
            public byte[] next()
            {
                try
                {
                    byte[] data = mArrayData.get(pos, tmp);
                    if (data.length == tmp.get())
                        return data;
                    else
                    {
                        // The array from ArrayData holds the key plus its location and may be a
                        // cached buffer, so only the key bytes are copied out.
                        byte[] copy = new byte[tmp.get()];
                        System.arraycopy(data, 0, copy, 0, tmp.get());
                        return copy;
                    }


                } catch (IOException e1)
                {
                    throw new RuntimeIOException(e1);
                } finally
                {
                    // In finally, so pos advances even when the read fails.
                    pos++;
                }
            }

            @Override
            public void remove()
            {
                throw new OperationNotSupportedException();
            }
        };
    }

    /**
     * @return invalid if the long is -1, otherwise the first int identifies the offset, the second is the size of the data
     * in the binary search file
     */
    private long binarySearch(ArrayData a, int fromIndex, int toIndex, byte[] key, int keyLen) throws IOException
    {

        // Searches entry indices from fromIndex up to toIndex (exclusive), reading only the keys
        // it probes from disk. It returns -1 when none matches.
        int low = fromIndex;
        int high = toIndex - 1;
        RefInt len = new RefInt();

        while (low <= high)
        {
            // The unsigned shift keeps the midpoint correct even if low + high overflows an int.
            int mid = (low + high) >>> 1;

            byte[] midVal = a.get(mid, len);

            int cmp = compareArrays(midVal, len.get(), key, keyLen);
            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
            {
                // The packed location sits right after the key in the array ArrayData filled, at
                // index len.
                return Lang.readLong(midVal, len.get());
            }
        }

        return -1L;  // invalid location
    }
}
