/*
 * Fills an RGBA buffer with noisy skin tone on the left half and noisy blue on the right, then
 * runs the face beautifier in place with skin smoothing at full level. It then compares the red
 * channel's neighbour-difference measure and the right half's blue bytes from before and after the
 * run.
 */
package de.brilaro.doc;

import static org.junit.Assert.*;

import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.ip.ImageProcessor;

import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.Test;

public class IP_FaceBeautifierTest {

    @Test
    public void skinSmoothingEvensOutSkinAndLeavesOtherColours() {
        int w = 40, h = 20;
        WDYBitmapBuffer buffer = WDYBitmapBuffer.createBitmapBuffer(w, h, WDYBitmapBuffer.CS_RGBA_8888, false);
        ByteBuffer px = buffer.getPixels();
        Random r = new Random(5);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // skin on the left, blue on the right, both noisy
                int n = r.nextInt(21) - 10;
                // Four bytes per pixel, row by row: pixel (3, 1) starts at (1 * 40 + 3) * 4 = 172.
                int o = (y * w + x) * 4;
                // The same noise n, from -10 to 10, shifts all three channels, so skin red stays
                // within 190 to 210 and no value wraps past a byte.
                px.put(o, (byte) ((x < w / 2 ? 200 : 40) + n));
                px.put(o + 1, (byte) ((x < w / 2 ? 150 : 60) + n));
                px.put(o + 2, (byte) ((x < w / 2 ? 120 : 200) + n));
                px.put(o + 3, (byte) 255);
            }
        // A copy taken before the run, since the processor writes into the same buffer it reads.
        byte[] before = new byte[w * h * 4];
        px.get(0, before);

        IP_FaceBeautifierSettings settings = new IP_FaceBeautifierSettings();
        settings.setSkinSmoothing(true);
        settings.setSkinSmoothingLevelNormalized(1f);
        IP_FaceBeautifier beautifier = new IP_FaceBeautifier();
        beautifier.setSettings(settings);
        assertEquals(ImageProcessor.SUCCESS, beautifier.run(null, buffer, buffer));

        byte[] after = new byte[w * h * 4];
        px.get(0, after);
        // Columns 2 to 18 stay away from the image edge and from the border between skin and blue
        // at column 20; the smoothed red spread must fall below half of the noisy one.
        assertTrue(spread(after, w, h, 2, w / 2 - 2) < spread(before, w, h, 2, w / 2 - 2) / 2);
        // Only the blue byte of each right-half pixel is checked, and it must be unchanged.
        for (int y = 0; y < h; y++)
            for (int x = w / 2; x < w; x++)
                assertEquals(before[(y * w + x) * 4 + 2], after[(y * w + x) * 4 + 2]);
    }

    /** mean absolute difference of neighbouring red values in the columns from x0 to x1 */
    private static double spread(byte[] px, int w, int h, int x0, int x1) {
        double sum = 0;
        int n = 0;
        for (int y = 0; y < h; y++)
            for (int x = x0; x < x1; x++) {
                // & 0xff reads the signed bytes as 0 to 255; x + 1 reaches column x1 itself, so x1
                // must be below the width.
                sum += Math.abs((px[(y * w + x) * 4] & 0xff) - (px[(y * w + x + 1) * 4] & 0xff));
                n++;
            }
        // With x0 >= x1, n stays 0 and the result is NaN.
        return sum / n;
    }
}
