/*
 * Wraps a native graphics library that allocates and frees direct byte buffers, copies between
 * buffers and arrays, and maps files into memory with open, mmap, madvise and munmap. A static
 * initializer tries to load the library once and records the outcome in LIB_AVAIL, which malloc
 * and free consult before using the native side. Allocations and frees update one shared byte
 * counter under the class lock and log the running total. The two nested ManagedByteBuffer types
 * own either a mapped file or a directly allocated buffer and release it once, from destroy or the
 * finalizer.
 */
package de.brilaro.android.bitmap;

import de.brilaro.core.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class JNINative {
    private static final boolean DEBUG = true;

    /**
     * Running total of bytes requested through malloc minus capacities released through free,
     * guarded by the class lock in logMalloc and logFree.
     */
    private static long alloctedBytes;

    static final boolean LIB_AVAIL;

    static {
        boolean emulationMode = false;
        // Any Throwable, not just a missing library, switches the class into emulation mode; after
        // that, calling a native method that has no binding throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("Graphics");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            System.err.println("WARNING: UtilsNative is in emulation mode, no native library available");
            emulationMode = true;
        }
        LIB_AVAIL = !emulationMode;
    }


    private static native void copyDirectByteBuffer(ByteBuffer src, ByteBuffer dst);

    public static native void copyDirectByteBuffer2(ByteBuffer src, int srcOffset, ByteBuffer dst, int dstOffset, int len);

    public static native void copyDirectByteBuffer3(ByteBuffer src, int srcOffset, byte[] dst, int dstOffset, int len);

    private static native ByteBuffer mallocBB(long len);

    private static native void copyToByteBuffer(int[] src, ByteBuffer dst);

    private static native void copyToInt(ByteBuffer src, int[] dst);

    public static native void copyArrayToByteBuffer(byte[] src, int srcOffset, ByteBuffer dst, int dstOffset, int len);

    private static native void freeBB(ByteBuffer dst);

    public static native ByteBuffer getByteBuffer(int ptr, int size);

    public static native int close(int fd) throws IOException;

    public static native int getByteBufferDataPointer(ByteBuffer byteBuffer);

    public static native int mmap(int fd, int len) throws IOException;

    public static native int madvise(int ptr, int len, int advice) throws IOException;

    public static native int munmap(int ptr, int len) throws IOException;

    public static native int open(String path) throws IOException;

    public static native void sigsegv(int[] mem, int idx);

    public static native void readTestBB(ByteBuffer bb, long size);

    public static ByteBuffer malloc(long size) {
        logMalloc(size);
        if (LIB_AVAIL) {
            return mallocBB(size);
        } else {
            // The fallback casts to int, so a size above Integer.MAX_VALUE wraps negative (3 GiB
            // becomes -1073741824) and allocateDirect rejects it with IllegalArgumentException.
            return ByteBuffer.allocateDirect((int) size);
        }
    }

    public static void free(ByteBuffer bb) {
        // The counter is reduced by the buffer's capacity before freeing, because capacity is the
        // only size a ByteBuffer carries.
        logFree(bb.capacity());
        if (LIB_AVAIL) {
            freeBB(bb);
        } else {
            // In emulation mode no native free is called; only a warning is printed.
            System.err.println("cannot deallocate native buffer, lib not available");
        }
    }

    /**
     * Synchronized so concurrent malloc and free calls do not lose counter updates; for example
     * 4194304 bytes is logged as 4.0 MB.
     */
    private static synchronized void logMalloc(long len) {
        alloctedBytes += len;
        Log.d(JNINative.class, "UtilsNative malloc " + len + " bytes (" + (len / 1024.0f / 1024.0f) + " MB)");
        float dmb = alloctedBytes / 1024.0f / 1024.0f;
        Log.d(JNINative.class, "UtilsNative total " + dmb + " MB)");

    }

    private static synchronized void logFree(long len) {
        alloctedBytes -= len;
        Log.d(JNINative.class, "UtilsNative freed " + len + " bytes (" + (len / 1024.0f / 1024.0f) + " MB)");
        float dmb = alloctedBytes / 1024.0f / 1024.0f;
        Log.d(JNINative.class, "UtilsNative total " + dmb + " MB)");

    }

    public static void copy(ByteBuffer src, ByteBuffer dst) {
        JNINative.copyDirectByteBuffer(src, dst);
    }

    public static void copyIntArrayToByteBuffer(int[] src, ByteBuffer ds) {
        JNINative.copyToByteBuffer(src, ds);
    }

    public static void copyByteBufferToIntArray(ByteBuffer src, int[] ds) {
        JNINative.copyToInt(src, ds);
    }


    /**
     * Owns one memory mapping plus its file descriptor, and optionally a background thread that
     * repeats madvise on the whole mapping.
     */
    public static class MemoryMappedBuffer implements BitmapNative.ManagedByteBuffer {
        private int mMap, mFd;
        private int mLen;
        private ByteBuffer mBuffer;
        private Thread mAdivseIntervalThread;
        private boolean mDestroyed;
        private volatile boolean mAdviseInterval;

        private MemoryMappedBuffer(String filename, int offset) throws IOException {
            File f = new File(filename);
            if (!f.exists()) {
                throw new RuntimeException("cannot mmap the non-existing file in this mode " + f);
            }

            // The whole file is mapped, and the buffer is a view starting at offset: a 1000-byte
            // file with offset 100 gives a 900-byte buffer over bytes 100 to 999.
            mLen = (int) f.length();
            mFd = open(filename);
            mMap = mmap(mFd, mLen);
            mBuffer = JNINative.getByteBuffer(mMap + offset, mLen - offset);
        }

        public static MemoryMappedBuffer mapFile(String f, int offset) throws IOException {
            return new MemoryMappedBuffer(f, offset);
        }

        /**
         * Maps a file with the given len and file offset from the beginning.
         *
         * @param f     the file to map
         * @param offs  the offset of the file which will be handled by the buffer
         * @param total the total size of the file
         * @return Mapped file
         * @throws IOException something fails
         */
        public static MemoryMappedBuffer mapCreateFile(String f, int offs, int total) throws IOException {
            return new MemoryMappedBuffer(f, offs, total);
        }

        /**
         * Unlike the other constructor, this one does not check that the file exists, and maps
         * exactly len bytes rather than the file's current length.
         */
        private MemoryMappedBuffer(String filename, int offset, int len) throws IOException {
            mLen = len;
            mFd = open(filename);
            mMap = mmap(mFd, mLen);
            mBuffer = JNINative.getByteBuffer(mMap + offset, mLen - offset);
        }

        /**
         * Only one advising thread may run per buffer at a time; a second call throws until
         * destroy clears the flag.
         */
        public synchronized void adviseInInterval(final int advice, final long intervalMS) {
            if(mAdviseInterval){
                throw new RuntimeException("already advising in interval");
            }
            mAdviseInterval=true;
            mAdivseIntervalThread = new Thread("advisehack") {
                @Override
                public void run() {
                    // mAdviseInterval is volatile, so this loop sees the flag cleared by destroy
                    // on another thread.
                    while (mAdviseInterval) {
                        try {
                            madvise(mMap, mLen, advice);
                            Thread.sleep(intervalMS);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On any failure, including an interrupt during sleep, the loop ends
                            // by clearing the shared flag.
                            mAdviseInterval = false;
                        }
                        Log.w(getClass(), "telling kernel MADV");
                    }
                }
            };

            mAdivseIntervalThread.start();
        }

        public synchronized void destroy() throws IOException {

            // The flag is cleared before joining, so the advising thread leaves its loop after at
            // most one more madvise and sleep; join can therefore block for up to one interval.
            mAdviseInterval = false;
            if (mAdivseIntervalThread != null) {
                try {
                    mAdivseIntervalThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The destroyed check comes after the join so that a repeated call still waits for the
            // thread, but unmaps and closes only once.
            if(mDestroyed){
                return;
            }
            try{
                munmap(mMap, mLen);
                close(mFd);
            }finally {
                // Marked destroyed even when munmap or close throws, so later calls, including the
                // one from finalize, return early instead of releasing the mapping again.
                mDestroyed=true;
            }
        }

        @Override
        public ByteBuffer getByteBuffer() {
            return mBuffer;
        }

        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        /**
         * A buffer is declared as destroyed if the destroy call has been invoked.
         *
         * @return true if destroy has been called
         */
        @Override
        public boolean isDestroyed() {
            return mDestroyed;
        }
    }

    /**
     * Holds a direct buffer and frees it through JNINative.free on the first destroy, unless it
     * was created as non-destroyable.
     */
    public static class DirectBuffer implements de.brilaro.android.bitmap.BitmapNative.ManagedByteBuffer {
        private final ByteBuffer mBuffer;
        private boolean mDestroyed;
        private boolean mDestroyable = true;
        public DirectBuffer(long len) {
            mBuffer = JNINative.malloc(len);
        }

        public DirectBuffer(ByteBuffer bb) {
            // Only direct buffers are accepted here, since destroy hands the buffer to the native
            // free.
            if (!bb.isDirect()) {
                throw new IllegalArgumentException(
                        "Definitly a Java allocated buffer. Only use with Buffers allocated by JNI NewDirectByteBuffer in conjunction with 'malloc'");
            }
            mBuffer = bb;
        }

        /**
         * This constructor skips the isDirect check; passing false makes destroy only mark the
         * wrapper destroyed without freeing.
         */
        public DirectBuffer(ByteBuffer bb, boolean destroyable){
            mDestroyable = destroyable;
            mBuffer = bb;
        }

        @Override
        public ByteBuffer getByteBuffer() {
            return mBuffer;
        }

        @Override
        public synchronized void destroy() throws IOException {
            if(mDestroyed){
                return;
            }
            if(mDestroyable){
                JNINative.free(mBuffer);
            }
            mDestroyed = true;
        }

        @Override
        public boolean isDestroyed() {
            return mDestroyed;
        }

        @Override
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }
    }

    /**
     * Advice codes passed as the advice argument to madvise, for example through adviseInInterval.
     */
    public static final int MADV_NORMAL = 0;
    public static final int MADV_RANDOM = 1;
    public static final int MADV_SEQUENTIAL = 2;
    public static final int MADV_WILLNEED = 3;
    public static final int MADV_DONTNEED = 4;
}
