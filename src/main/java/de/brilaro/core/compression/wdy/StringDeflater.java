/*
 * Decodes fixed-layout records from a seekable file or a sequential stream into small entry
 * objects. Each entry type implements both read overloads with the same layout, so one class can
 * be used for random access through read(offset, …) or for sequential scanning through
 * iterator(…). Records are either one string with a length prefix, one int, or three ints.
 */
package de.brilaro.core.compression.wdy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Helper class to read fixed-layout index entries from a file or a stream.
 */
public class StringDeflater {

    private RandomAccessFile mFile;

    public StringDeflater(RandomAccessFile file) {
        mFile = file;
    }


    /**
     * Positions the shared file at the given byte offset and decodes one record into e, creating a
     * new instance through the no-arg constructor when e is null. It is synchronized because seek
     * and read share one file pointer, and interleaved calls could read from another caller's
     * position.
     */
    public synchronized <E extends ReadableEntry> E read(int offset, E e, Class<E> clazz) throws InstantiationException, IllegalAccessException, IOException {
        if (e == null) {
            e = clazz.newInstance();
        }
        mFile.seek(offset);
        e.read(mFile);
        return e;
    }

    public static <E extends ReadableEntry> Iterator<E> iterator(final InputStream in, final Class<E> clazz, boolean reuseInstance) throws InstantiationException, IllegalAccessException {
        // With reuseInstance, every next() overwrites and returns this same object, so a caller
        // must copy its values before advancing.
        final E sharedInstance = reuseInstance ? clazz.newInstance() : null;
        Iterator<E> iter = new Iterator<E>() {

            private DataInputStream in2 = new DataInputStream(in);

            @Override
            public boolean hasNext() {
                try {
                    // Iteration continues while the stream reports available bytes, so it ends as
                    // soon as available() returns 0.
                    return in.available() > 0;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public E next() {
                try {
                    E instance;
                    if (sharedInstance == null) {
                        instance = clazz.newInstance();
                    } else {
                        instance = sharedInstance;
                    }

                    // Any failure, including end of stream partway through a record, is rethrown
                    // unchecked.
                    instance.read(in2);
                    return instance;

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void remove() {
                throw new RuntimeException("not supported");
            }
        };

        return iter;
    }

    /**
     * Both overloads must consume the same byte layout so that file offsets and stream order
     * agree.
     */
    public static interface ReadableEntry {
        public void read(DataInputStream in) throws IOException;

        public void read(RandomAccessFile in) throws IOException;
    }

    public static class IndexedStringEntry implements ReadableEntry {
        private String value;

        public String getValue() {
            return value;
        }

        @Override
        public final void read(DataInputStream in) throws IOException {
            // Reads a two-byte length followed by modified UTF-8 bytes.
            value = in.readUTF();
        }

        @Override
        public final void read(RandomAccessFile in) throws IOException {
            value = in.readUTF();

        }
    }

    public static class SingleIndexEntry implements ReadableEntry {
        private int index;

        public int getIndex() {
            return index;
        }

        @Override
        public final void read(DataInputStream in) throws IOException {
            index = in.readInt();
        }

        @Override
        public final void read(RandomAccessFile in) throws IOException {
            index = in.readInt();

        }
    }

    public static class TripleIndexEntry implements ReadableEntry {

        private int index0;
        private int index1;
        private int index2;

        public int getIndex0() {
            return index0;
        }

        public int getIndex1() {
            return index1;
        }

        public int getIndex2() {
            return index2;
        }

        @Override
        public final void read(DataInputStream in) throws IOException {
            // Consumes 12 bytes, as three big-endian ints in field order.
            index0 = in.readInt();
            index1 = in.readInt();
            index2 = in.readInt();
        }

        @Override
        public final void read(RandomAccessFile in) throws IOException {
            index0 = in.readInt();
            index1 = in.readInt();
            index2 = in.readInt();
        }
    }
}
