/*
 * Blocking Bitmap read, write, exists, delete and size lookup, bound to one partition fixed at
 * construction. Reads and writes build one-off IOBitmapRead and IOBitmapWrite transferables. read
 * takes its result from onComplete through an ObjectPointer, which works because the constructor
 * accepts only synchronous connections. The partition is flushed when the view is finalized.
 */
package de.brilaro.lib.io.nfs.impl;

import android.graphics.Bitmap;

import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.SynchronousLocatedPersistenceView;
import de.brilaro.lib.utils.ObjectPointer;

import java.io.IOException;

/**
 * Synchronous view on a single partition of a persistence connection for bitmaps.
 */
public class SyncLocatedBitmapView implements SynchronousLocatedPersistenceView<Bitmap> {
    private PersistenceConnection mConnection;
    private final String mPartition;

    public SyncLocatedBitmapView(PersistenceConnection connection, String partition) {
        mConnection = connection;
        // Checked before the partition is stored, so a rejected connection yields no view at all.
        if (!mConnection.isSynchron()) {
            throw new IllegalArgumentException("only supporting synchronous connection");
        }
        mPartition = partition;
    }

    @Override
    public Bitmap read(Key hc, final Bitmap reuse) throws IOException {
        // A missing key returns null with no transfer; a failed transfer also returns null because
        // res stays unset.
        if (!mConnection.exists(mPartition, hc)) {
            return null;
        }
        final ObjectPointer<Bitmap> res = new ObjectPointer<Bitmap>();
        IOBitmapRead br = new IOBitmapRead() {

            @Override
            public void onComplete(Bitmap bmp, boolean failed) {
                if (!failed) {
                    res.value = bmp;
                }
            }
        };
        br.setBitmapToReuse(reuse, true);
        mConnection.read(mPartition, hc, br);
        return res.value;
    }

    @Override
    public void write(Key hc, final Bitmap object) throws IOException {

        IOBitmapWrite bw = new IOBitmapWrite() {
            @Override
            public void onComplete(Bitmap bmp, boolean failed) {

            }

            @Override
            public Bitmap getBitmapToWrite() {
                return object;
            }

        };
        mConnection.write(mPartition, hc, bw);

    }

    @Override
    public boolean exists(Key hc) throws IOException {
        return mConnection.exists(mPartition, hc);
    }

    @Override
    public void delete(Key hc) throws IOException {
        mConnection.delete(mPartition, hc);
    }

    @Override
    public String getPartition() {
        return mPartition;
    }

    @Override
    public PersistenceConnection getConnection() {
        return mConnection;
    }

    @Override
    public long getUsedBytes(Key hc) throws IOException {
        // Size of this key's entry in the bound partition, as the connection measures it.
        return mConnection.getUsedBytes(mPartition, hc);
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs only when the garbage collector finalizes the view, so the timing of this flush
        // cannot be predicted; data needed on disk at a known point has to be flushed through
        // getConnection.
        mConnection.flush(mPartition);
        super.finalize();
    }
}
