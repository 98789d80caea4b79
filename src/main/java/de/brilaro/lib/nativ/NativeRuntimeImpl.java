/*
 * Adapts this package's Native class to the NativeRuntime interface. Buffer allocation and release
 * go to the native library, while mapping, unmapping and the description text are delegated to the
 * runtime that getVMRuntime returns.
 */
package de.brilaro.lib.nativ;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class NativeRuntimeImpl implements de.brilaro.lib.utils.Native.NativeRuntime {

    public NativeRuntimeImpl() {
        // Construction throws when the library did not load, so an existing instance always
        // reaches native malloc and free rather than the emulation fallback.
        if (!Native.LIB_AVAIL) {
            throw new RuntimeException("native library not available");
        }
    }

    @Override
    public ByteBuffer malloc(long size) {
        return Native.malloc(size);
    }

    @Override
    public void free(ByteBuffer buffer) {
        Native.free(buffer);
    }

    @Override
    public void munmap(MappedByteBuffer buffer) {
        de.brilaro.lib.utils.Native.getVMRuntime().munmap(buffer);
    }

    @Override
    public MappedByteBuffer map(FileChannel channel, FileChannel.MapMode mapMode, long pos, long size) throws IOException {
        return de.brilaro.lib.utils.Native.getVMRuntime().map(channel, mapMode, pos, size);
    }

    @Override
    public String toString() {
        return getClass().getName() + "\n" + de.brilaro.lib.utils.Native.getVMRuntime().toString();
    }
}
