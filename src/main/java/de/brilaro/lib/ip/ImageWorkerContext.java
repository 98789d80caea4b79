/*
 * Bundles what an image worker needs while it runs: the Android context, measurement data, an
 * optional analyzer result provider and a byte buffer persistence view. createContext opens that
 * view on a partition named after the processor's name and version. It creates the partition on
 * first use, with a ring buffer quota that purges the least used entries, so each new version
 * number gets a fresh cache partition.
 */
package de.brilaro.lib.ip;

import android.content.Context;

import de.brilaro.lib.benchmark.MeasuredData;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.PersistenceManager;
import de.brilaro.lib.io.nfs.SynchronousLocatedPersistenceView;
import de.brilaro.lib.io.nfs.impl.QuotaFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The image bitworker context is like a generator/factory for messages (intent) and has a life cycle.
 */
public class ImageWorkerContext {

    /**
     * 1024 * 1024 * 128 bytes, or 128 MiB, is the quota given to each partition that createContext
     * creates.
     */
    private static final int THIRD_LEVEL_CACHE_SIZE = 1024 * 1024 * 128;
    private SynchronousLocatedPersistenceView<ByteBuffer> mPersistence;
    private Context mAndroidContext;
    private ImageAnalyzerResultProvider mIarp;
    private MeasuredData mMeasuredData;

    public ImageWorkerContext(Context context, MeasuredData measuredData, SynchronousLocatedPersistenceView<ByteBuffer> persistence, ImageAnalyzerResultProvider iarp) {
        mAndroidContext = context;
        mPersistence = persistence;
        mIarp = iarp;
        mMeasuredData = measuredData;
    }

    public Context getAndroidContext() {
        return mAndroidContext;
    }

    public SynchronousLocatedPersistenceView<ByteBuffer> getPersistence() {
        return mPersistence;
    }

    /**
     * Yields null when no provider was given; ImageProcessorBAHandler passes null to
     * createContext.
     */
    public ImageAnalyzerResult getAnalyzerResult(int imageWorkerId) {
        return mIarp != null ? mIarp.getFirstResult(imageWorkerId) : null;
    }

    public MeasuredData measureData() {
        return mMeasuredData;
    }

    public static interface ImageAnalyzerResultProvider {
        /**
         * Sometimes we need the result of an image analyzer
         *
         * @param imageWorkerId
         */
        ImageAnalyzerResult getFirstResult(int imageWorkerId);
    }

    public static ImageWorkerContext createContext(Context aContext, MeasuredData data, ImageProcessor ip, PersistenceConnection persistenceConnection, ImageAnalyzerResultProvider iaProvider) throws IOException {


        // A processor named Sharpen at version 3 uses the partition Sharpen_3, so raising the
        // version keeps it apart from data cached by older algorithms.
        String partName = ip.getName() + "_" + ip.getVersionNumber();
        if (!persistenceConnection.partitionExists(partName)) {
            PartitionOptions opts = new PartitionOptions();
            opts.quota = QuotaFactory.getInstance().createRingBuffer(THIRD_LEVEL_CACHE_SIZE, QuotaFactory.RingBufferRule.PURGE_LEAST_USED);
            persistenceConnection.partitionCreate(partName, opts);

        }
        SynchronousLocatedPersistenceView<ByteBuffer> pConn = PersistenceManager.getByteBufferLocatedConnection(persistenceConnection, partName);
        ImageWorkerContext r = new ImageWorkerContext(aContext, data, pConn, iaProvider);
        return r;
    }
}
