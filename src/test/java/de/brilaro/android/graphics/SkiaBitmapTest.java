/*
 * Checks that SkiaBitmap reads back its own stored form when the channel delivers bytes in short
 * pieces. written() stores a 2x2 red bitmap through write(), and trickle() wraps those bytes so
 * each read yields at most five. read() must fill an existing bitmap, and create() must build one
 * of the right size, from that stream.
 */
package de.brilaro.android.graphics;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs SkiaBitmap in emulation mode, as its native library is absent here. */
@RunWith(RobolectricTestRunner.class)
public class SkiaBitmapTest {

    /** Red 2x2 bitmap as write() stores it. */
    private static byte[] written() throws IOException {
        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SkiaBitmap(b).write(Channels.newChannel(out));
        return out.toByteArray();
    }

    /** A channel that hands out at most five bytes a read, as streams and sockets may. */
    private static ReadableByteChannel trickle(byte[] data) {
        return Channels.newChannel(new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // At most five bytes per call, so the header comes in several reads.
                return super.read(b, off, Math.min(len, 5));
            }

            @Override
            public int available() {
                // Reports nothing buffered, so a reader cannot size its reads from available().
                return 0;
            }
        });
    }

    @Test
    public void readTakesTheHeaderInShortReads() throws IOException {
        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // A new bitmap starts all zero, so red at (1,1) shows that the pixel data after the header
        // arrived.
        new SkiaBitmap(b).read(trickle(written()));
        assertEquals(Color.RED, b.getPixel(1, 1));
    }

    @Test
    public void createTakesTheHeaderInShortReads() throws IOException {
        // A height of 2 proves the dimensions were taken from a header that came in pieces.
        Bitmap b = SkiaBitmap.create(trickle(written())).getBitmap();
        assertEquals(2, b.getHeight());
        assertEquals(Color.RED, b.getPixel(1, 1));
    }
}
