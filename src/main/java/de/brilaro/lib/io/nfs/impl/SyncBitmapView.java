/*
 * Blocking read, write, exists and delete of Bitmaps on any partition of a PersistenceConnection.
 * Each read or write builds a one-off IOBitmapRead or IOBitmapWrite and passes it to the
 * connection. read collects its result in an ObjectPointer set from onComplete. This depends on
 * the connection finishing the transfer before read returns, which is why the constructor rejects
 * connections that are not synchronous.
 */
package de.brilaro.lib.io.nfs.impl;

import android.graphics.Bitmap;

import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.SynchronousPersistenceView;
import de.brilaro.lib.utils.ObjectPointer;

import java.io.IOException;

/**
 * Synchronous view on a persistence connection for bitmaps.
 */
public class SyncBitmapView implements SynchronousPersistenceView<Bitmap> {
    private PersistenceConnection mConnection;

    public SyncBitmapView(PersistenceConnection connection) {
        mConnection = connection;
        // Checked once here; later calls rely on the connection staying synchronous.
        if (!mConnection.isSynchron()) {
            throw new IllegalArgumentException("only supporting synchronous connection");
        }
    }

    @Override
    public Bitmap read(String partition, Key hc, final Bitmap reuse) throws IOException {
        // A missing key returns null without a transfer, and so does a failed one, because
        // onComplete then leaves res unset.
        if (!mConnection.exists(partition, hc)) {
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
        mConnection.read(partition, hc, br);
        return res.value;
    }

    @Override
    public void write(String partition, Key hc, final Bitmap object) throws IOException {

        IOBitmapWrite bw = new IOBitmapWrite() {
            @Override
            public void onComplete(Bitmap bmp, boolean failed) {

            }

            @Override
            public Bitmap getBitmapToWrite() {
                return object;
            }

        };
        mConnection.write(partition, hc, bw);

    }

    @Override
    public boolean exists(String partition, Key hc) throws IOException {
        return mConnection.exists(partition, hc);
    }

    @Override
    public void delete(String partition, Key hc) throws IOException {
        mConnection.delete(partition, hc);
    }
}
