/*
 * The runtime is chosen once per process: the first getRuntime call picks between
 * NativeRuntimeImpl and the shared VMRuntime, and every later call returns that same object.
 * VMRuntime builds each operation on java.nio. malloc allocates a direct buffer, free leaves
 * reclaiming to the garbage collector, map goes through FileChannel.map and munmap calls force.
 * Every copy works on duplicates, so the positions and limits of the caller's buffers stay
 * unchanged.
 */
package de.brilaro.android.bitmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Memory for bitmaps outside the Java heap. getRuntime hands out the JNI runtime where the native
 * library is loaded, else the plain Java one that getVMRuntime returns.
 */
public class BitmapNative {

    /**
     * A buffer whose memory is given back with destroy.
     */
    public interface ManagedByteBuffer {
        ByteBuffer getByteBuffer();

        void destroy() throws IOException;

        boolean isDestroyed();
    }

    public interface NativeRuntime {
        ByteBuffer malloc(long size);

        void free(ByteBuffer ptr);

        MappedByteBuffer map(FileChannel channel, FileChannel.MapMode mode, long start, long length) throws IOException;

        void munmap(MappedByteBuffer mapbuffer);

        ManagedByteBuffer alloc(long size);

        /** A buffer on a part of another, sharing its memory. */
        ManagedByteBuffer subByteBuffer(ManagedByteBuffer ptr, int offset, int length);

        void copy(ByteBuffer src, ByteBuffer target);

        void copy(byte[] src, int srcoffset, ManagedByteBuffer dst, int dstoffset, int length);

        void copy(ByteBuffer src, int srcoffset, ByteBuffer dst, int dstoffset, int length);

        void copy(ByteBuffer src, int srcoffset, byte[] dst, int dstoffset, int length);
    }

    /**
     * This stays null until the first getRuntime call, and the synchronized getter guards it with
     * the class lock.
     */
    private static NativeRuntime sRuntime;
    private static final NativeRuntime sVMRuntime = new VMRuntime();

    public static synchronized NativeRuntime getRuntime() {
        if (sRuntime == null) {
            // JNINative.LIB_AVAIL is read only on this first call, and the choice is cached after
            // that.
            sRuntime = JNINative.LIB_AVAIL ? new NativeRuntimeImpl() : sVMRuntime;
        }
        return sRuntime;
    }

    /**
     * The runtime on direct buffers of the Java VM only.
     */
    @Deprecated
    public static NativeRuntime getVMRuntime() {
        return sVMRuntime;
    }

    private static class VMBuffer implements ManagedByteBuffer {
        private ByteBuffer mBuffer;

        VMBuffer(ByteBuffer buffer) {
            mBuffer = buffer;
        }

        @Override
        public ByteBuffer getByteBuffer() {
            return mBuffer;
        }

        @Override
        public void destroy() {
            // destroy only drops the reference, so the direct memory goes when the garbage
            // collector reclaims it; isDestroyed then returns true.
            mBuffer = null;
        }

        @Override
        public boolean isDestroyed() {
            return mBuffer == null;
        }
    }

    private static class VMRuntime implements NativeRuntime {
        @Override
        public ByteBuffer malloc(long size) {
            // The size is cast to int because allocateDirect takes an int capacity.
            return ByteBuffer.allocateDirect((int) size);
        }

        @Override
        public void free(ByteBuffer ptr) {
            // the garbage collector frees direct buffers
        }

        @Override
        public MappedByteBuffer map(FileChannel channel, FileChannel.MapMode mode, long start, long length) throws IOException {
            return channel.map(mode, start, length);
        }

        @Override
        public void munmap(MappedByteBuffer mapbuffer) {
            // This only forces written content to storage, and the mapping itself lasts until the
            // buffer is collected.
            mapbuffer.force();
        }

        @Override
        public ManagedByteBuffer alloc(long size) {
            return new VMBuffer(malloc(size));
        }

        @Override
        public ManagedByteBuffer subByteBuffer(ManagedByteBuffer ptr, int offset, int length) {
            // For example, offset 16 and length 8 on a 64-byte buffer give a view of bytes 16 to
            // 23, with position 0 and capacity 8; writes through it reach the parent buffer.
            ByteBuffer dup = ptr.getByteBuffer().duplicate();
            dup.position(offset);
            dup.limit(offset + length);
            return new VMBuffer(dup.slice());
        }

        @Override
        public void copy(ByteBuffer src, ByteBuffer target) {
            // This copies the whole capacity of src from index 0 into target from index 0,
            // whatever their positions are; put throws BufferOverflowException when the target has
            // less room.
            copy(src, 0, target, 0, src.capacity());
        }

        @Override
        public void copy(byte[] src, int srcoffset, ManagedByteBuffer dst, int dstoffset, int length) {
            // A relative put on the duplicate moves only the duplicate's position, never the
            // caller's.
            ByteBuffer d = dst.getByteBuffer().duplicate();
            d.position(dstoffset);
            d.put(src, srcoffset, length);
        }

        @Override
        public void copy(ByteBuffer src, int srcoffset, ByteBuffer dst, int dstoffset, int length) {
            ByteBuffer s = src.duplicate();
            s.position(srcoffset);
            // The limit bounds the source range, so put transfers exactly length bytes starting at
            // srcoffset.
            s.limit(srcoffset + length);
            ByteBuffer d = dst.duplicate();
            d.position(dstoffset);
            d.put(s);
        }

        @Override
        public void copy(ByteBuffer src, int srcoffset, byte[] dst, int dstoffset, int length) {
            ByteBuffer s = src.duplicate();
            s.position(srcoffset);
            // No limit is set here, so get reads length bytes from srcoffset up to the buffer's
            // own limit, and throws BufferUnderflowException when fewer bytes remain.
            s.get(dst, dstoffset, length);
        }

        @Override
        public String toString() {
            return getClass().getName();
        }
    }
}
