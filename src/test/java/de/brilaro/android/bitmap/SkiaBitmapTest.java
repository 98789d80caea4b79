/*
 * Tests SkiaBitmap's stored form and pixel locking under Robolectric. written() turns a 2x2 red
 * bitmap into bytes through write(). trickle() feeds those bytes back through a channel that
 * yields at most five bytes per read, so read() and create() must assemble the header from several
 * short reads. The remaining tests check that writes made under an outer lockPixels survive a
 * nested lock and unlock, and that containsTransparentPixel tells an opaque bitmap from one with a
 * transparent pixel.
 */
package de.brilaro.android.bitmap;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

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

    /** Red 2x2 bitmap as write() stores it. */
    private static byte[] written() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SkiaBitmap(red()).write(Channels.newChannel(out));
        return out.toByteArray();
    }

    /** A channel that hands out at most five bytes a read, as streams and sockets may. */
    private static ReadableByteChannel trickle(byte[] data) {
        return Channels.newChannel(new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every read at five bytes, so any header longer than that arrives in pieces.
                return super.read(b, off, Math.min(len, 5));
            }

            @Override
            public int available() {
                // Reports nothing buffered, so a reader cannot use available() to size its reads.
                return 0;
            }
        });
    }

    @Test
    public void readTakesTheHeaderInShortReads() throws IOException {
        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // A new bitmap starts with all pixels zero, so red at (1,1) shows that the pixel data
        // after the header was read in.
        new SkiaBitmap(b).read(trickle(written()));
        assertEquals(Color.RED, b.getPixel(1, 1));
    }

    @Test
    public void createTakesTheHeaderInShortReads() throws IOException {
        // A height of 2 shows that the dimensions were parsed from the header even though it came
        // in short reads.
        Bitmap b = SkiaBitmap.create(trickle(written())).getBitmap();
        assertEquals(2, b.getHeight());
        assertEquals(Color.RED, b.getPixel(1, 1));
    }

    @Test
    public void nestedLockKeepsTheOuterWrites() {
        Bitmap b = red();
        SkiaBitmap sb = new SkiaBitmap(b);
        sb.lockPixels();
        ByteBuffer pixels = sb.getPixels();
        // Zeroes every pixel byte while the outer lock is held.
        while (pixels.hasRemaining()) {
            pixels.put((byte) 0);
        }
        // The inner lock and unlock pair must not drop or overwrite those writes before the outer
        // unlock, so the pixel reads back as 0.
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
        // A new wrapper is made after setPixel, so this check sees the changed pixel.
        assertTrue(new SkiaBitmap(b).containsTransparentPixel());
    }
}
