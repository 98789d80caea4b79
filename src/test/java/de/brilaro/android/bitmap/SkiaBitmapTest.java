package de.brilaro.android.bitmap;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs SkiaBitmap in emulation mode, as its native library is absent here. */
@RunWith(RobolectricTestRunner.class)
public class SkiaBitmapTest {

    private static Bitmap red() {
        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    @Test
    public void nestedLockKeepsTheOuterWrites() {
        Bitmap b = red();
        SkiaBitmap sb = new SkiaBitmap(b);
        sb.lockPixels();
        ByteBuffer pixels = sb.getPixels();
        while (pixels.hasRemaining()) {
            pixels.put((byte) 0);
        }
        sb.lockPixels();
        sb.unlockPixels();
        sb.unlockPixels();
        assertEquals(0, b.getPixel(1, 1));
    }

    @Test
    public void containsTransparentPixelGivesAResult() {
        Bitmap b = red();
        assertFalse(new SkiaBitmap(b).containsTransparentPixel());
        b.setPixel(1, 1, Color.TRANSPARENT);
        assertTrue(new SkiaBitmap(b).containsTransparentPixel());
    }
}
