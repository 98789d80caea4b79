/*
 * Measures the total, used and free bytes of the internal data partition and of the primary
 * external storage with StatFs, and reports free space in whole MiB for each requested item.
 * gatherInformation must run first, since getSuccesValue dereferences both results.
 */
package de.brilaro.android.core.info;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class InfoDeviceStorage extends Info {

    private StorageInfo internalMemory;
    private StorageInfo firstExternalMemory;

    public InfoDeviceStorage() {
        super(12);
    }

    @Override
    public Object getSuccesValue(Item item) {
        switch (item) {
            case Storage_FREE_SPACE_INTERN:
                // Integer division truncates to MiB: 5,368,709,120 free bytes give 5120. Items not
                // listed give 0L.
                return internalMemory.free / 1024 / 1024;
            case Storage_FREE_SPACE_EXTERN:
                return firstExternalMemory.free / 1024 / 1024;
            case Storage_FREE_SPACE_ALL:
                return (internalMemory.free + firstExternalMemory.free) / 1024 / 1024;
        }
        return 0L;
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        internalMemory = getStatFS(Environment.getDataDirectory());
        firstExternalMemory = getStatFS(Environment.getExternalStorageDirectory());
        listener.onDone();
    }

    private StorageInfo getStatFS(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        StorageInfo io = new StorageInfo();
        io.path = dir.getAbsolutePath();
        // Casting the block size to long before multiplying keeps the product from overflowing
        // int.
        io.size = (long) stat.getBlockSize() * stat.getBlockCount();
        io.used = (long) stat.getBlockSize() * (stat.getBlockCount() - stat.getFreeBlocks());
        io.free = (long) stat.getBlockSize() * stat.getFreeBlocks();
        return io;
    }

    public StorageInfo getInternalMemory() {
        return internalMemory;
    }

    public StorageInfo getFirstExternalMemory() {
        return firstExternalMemory;
    }

    public static class StorageInfo {
        public String path;
        public long size;
        public long used;
        public long free;
    }

}
