/*
 * Write stage that stores a bitmap as a 12-byte header of width, height and color space, followed
 * by its raw pixel bytes, in the layout that StoreBitmapRead expects.
 */
package de.brilaro.keyvalue.stages;

import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class StoreBitmapWrite implements ICustomTransactionStage<IWriteContext, Void> {
    private IBitmap mData;

    public StoreBitmapWrite(IBitmap data) {
        mData = data;
    }

    @Override
    public Void process(IWriteContext context) throws Exception {
        // Nothing is prepared or written for a null bitmap, which leaves the entry empty; the
        // reader maps a size of 0 back to null.
        if (mData == null) {
            return null;// negative caching
        }

        ByteBuffer pixels = mData.lockData();
        try {
            // Total size is the pixel bytes plus the header; for example, a pixel buffer with a
            // capacity of 40000 gives 40012.
            int bytelen = pixels.capacity() + 3 * 4;
            // The context is prepared with the full size before either write is made.
            context.prepare(bytelen);

            //write the bitmap description and then the pixels
            ByteBuffer bb = ByteBuffer.allocate(3 * 4);
            IntBuffer buf = bb.asIntBuffer();
            buf.put(mData.getWidth());
            buf.put(mData.getHeight());
            buf.put(mData.getColorSpace());

            ((Buffer) bb).rewind();

            int position = 0;
            context.write(position, bb, 0, bb.capacity());

            // Advances past the header to offset 12, where the pixels go.
            position += bb.capacity();

            context.write(position, pixels, 0, pixels.capacity());
        } finally {
            // Unlocks the pixel buffer even when preparing or writing throws.
            mData.unlockData(pixels);
        }


        return null;
    }
}
