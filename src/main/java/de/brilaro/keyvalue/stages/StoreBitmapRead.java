/*
 * Read stage that rebuilds a bitmap from an entry laid out as a 12-byte header followed by raw
 * pixel bytes. The header holds width, height and color space as three big-endian ints, which is
 * the layout StoreBitmapWrite produces. The header picks the bitmap, which is either borrowed from
 * a keyed pool or newly created. The pixel bytes are then copied straight into that bitmap's
 * locked data buffer.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.KBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class StoreBitmapRead<Key> implements ICustomTransactionStage<IReadContext, IBitmap> {

    private KeyedObjectPool<Key, IBitmap> mObjectPool;

    public StoreBitmapRead(KeyedObjectPool<Key, IBitmap> objectPool) {
        mObjectPool = objectPool;
    }

    @Override
    public IBitmap process(IReadContext context) throws Exception {
        // A zero-size entry is how a null bitmap is stored, so it comes back as null here.
        if (context.getSize() == 0) {
            // empty entry, stored for negative caching
            return null;
        }
        // now read the width/height/color space
        ByteBuffer bb = ByteBuffer.allocateDirect(3 * 4);
        // Reads the header from offset 0; the buffer is rewound afterwards so that the int view
        // starts at the first int and not at the end.
        context.read(0, bb, 0, bb.capacity());
        ((Buffer) bb).rewind();

        IntBuffer buf = bb.asIntBuffer();
        int width = buf.get();
        int height = buf.get();
        int colorSpace = buf.get();
        KBitmap keyBitmap = new KBitmap(width, height, colorSpace);
        IBitmap result;
        // Without a pool, a fresh bitmap is created from the header values and the last argument
        // is 1.
        if (mObjectPool == null) {
            result = BitmapFactoryFactory.getInstance().getBitmapFactory().create(width, height, colorSpace, 1);
        } else {
            // The pool is keyed by the bitmap description, so a pooled bitmap with matching width,
            // height and color space is reused.
            result = mObjectPool.borrowObject((Key)keyBitmap);
        }
        ByteBuffer resultBuffer = result.lockData();
        try {
            // Pixels start right after the 12 header bytes. The number of bytes read is the
            // capacity of the bitmap's own buffer, not the size of the entry.
            int position = bb.capacity();
            context.read(position, resultBuffer, 0, resultBuffer.capacity());
        } finally {
            result.unlockData(resultBuffer);
        }


        return result;
    }
}
