package de.brilaro.lib.graphics;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The stretch dividers and paddings of a nine-patch, read from the chunk that
 * {@link android.graphics.Bitmap#getNinePatchChunk()} returns.
 */
public class NinePatchChunk {
    public int[] mDivX;
    public int[] mDivY;
    public int[] mColor;
    public final Rect mPaddings = new Rect();

    /**
     * @return the chunk, or null if data holds no deserialized chunk
     */
    public static NinePatchChunk deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        // The chunk's ints are read in the device's native byte order.
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        if (bb.get() == 0) {
            return null;
        }
        NinePatchChunk chunk = new NinePatchChunk();
        // The three counts are unsigned bytes, so & 0xff turns a byte 0xFF into 255 instead of -1,
        // which new int[] would reject.
        chunk.mDivX = new int[bb.get() & 0xff];
        chunk.mDivY = new int[bb.get() & 0xff];
        chunk.mColor = new int[bb.get() & 0xff];
        // offsets of the x and y dividers
        bb.getInt();
        bb.getInt();
        chunk.mPaddings.left = bb.getInt();
        chunk.mPaddings.right = bb.getInt();
        chunk.mPaddings.top = bb.getInt();
        chunk.mPaddings.bottom = bb.getInt();
        // offset of the colors
        bb.getInt();
        // The arrays follow the header in this order; a chunk too short for the counts throws
        // BufferUnderflowException.
        readInts(bb, chunk.mDivX);
        readInts(bb, chunk.mDivY);
        readInts(bb, chunk.mColor);
        return chunk;
    }

    private static void readInts(ByteBuffer bb, int[] dst) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = bb.getInt();
        }
    }
}
