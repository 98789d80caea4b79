package de.brilaro.lib.info;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Device storage information, internal and external.
 * Values are in bytes.
 */
public class InfoDeviceStorage extends Info {
    /**
     * Both are null until gatherInformation has run.
     */
    private StorageInfo internalMemory;
    private StorageInfo firstExternalMemory;

    public InfoDeviceStorage() {
        super(12);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void gatherInformation(StatusListener listener) {
        internalMemory = getStatFS(Environment.getDataDirectory());
        firstExternalMemory = getStatFS(Environment.getExternalStorageDirectory());

        listener.onDone();
    }

    /**
     * Retrieve memory information from the specified path.
     *
     * @param path the path to set up the StatsFS.
     * @return StorageInfo
     */
    @SuppressWarnings("deprecation")
    private StorageInfo getStatFS(File path) {
        // The deprecated int block getters are used, so each value is widened to long before
        // multiplying to avoid int overflow.
        StatFs statFs = new StatFs(path.getPath());
        StorageInfo info = new StorageInfo();

        info.path = path.getAbsolutePath();
        info.size = (long) statFs.getBlockSize() * statFs.getBlockCount();
        // Used counts every non-free block, including blocks that StatFs reserves and does not
        // report as available.
        info.used = (long) statFs.getBlockSize() * (statFs.getBlockCount() - statFs.getFreeBlocks());
        info.free = (long) statFs.getBlockSize() * statFs.getFreeBlocks();

        return (info);
    }

    public StorageInfo getInternalMemory() {
        return (internalMemory);
    }

    public StorageInfo getFirstExternalMemory() {
        return (firstExternalMemory);
    }

    /**
     * Data class for retrieved info.
     */
    public static class StorageInfo {
        public String path;
        public long size;
        public long used;
        public long free;
    }
}
