package de.brilaro.lib.test;

import android.graphics.Bitmap;

import de.brilaro.lib.utils.Log;

/**
 * Abstract interface that indirectly defines the basis of tests. All methods in
 * subclasses annotated with {@link Test} or {@link Bench} will be invoked by the engine.
 * This makes a common interface as central point for all tests.
 */
public abstract class SimpleUnitTest {
    private AbsTestManager mTestSuite;

    /**
     * Called after each {@link Test} annotated method, also if it failed
     *
     * @throws Throwable if failed
     */
    public void afterTest() throws Throwable {

    }

    /**
     * Called before each {@link Test} annotated method
     *
     * @throws Throwable if failed
     */
    public void beforeTest() throws Throwable {

    }

    /**
     * Writes the string representation of the message to the enclosing suite
     *
     * @param msg array to stringify
     */
    public void out(Object... msg) {
        // Without an assigned suite, for example outside runTests, messages go straight to the
        // standard log.
        if (mTestSuite == null) {
            Log.d(getClass(), msg);
        } else {
            mTestSuite.out(msg);
        }
    }

    /**
     * @return the assigned AbsTestManager as context
     */
    public AbsTestManager getTestSuite() {
        return mTestSuite;
    }

    public void setTestSuite(AbsTestManager t) {
        mTestSuite = t;
    }

    public static void assertEqual(long a, long b) {
        if (a != b) {
            throw new AssertionFailedError("should be same " + a + " == " + b);
        }
    }

    public static void assertEqual(int a, int b) {
        if (a != b) {
            throw new AssertionFailedError("should be same " + a + " == " + b);
        }
    }

    public static void assertEqual(Object a, Object b) {
        // Reference equality short-circuits, so two nulls or the same object pass; otherwise
        // equals is checked in both directions, and one null with one non-null fails.
        if (a != b) {
            if (a != null) {
                if (!a.equals(b)) {
                    throw new AssertionFailedError("should be same " + a + " == " + b);
                }
            }
            if (b != null) {
                if (!b.equals(a)) {
                    throw new AssertionFailedError("should be same " + a + " == " + b);
                }
            }
        }
    }

    public static void assertTrue(boolean b) {
        if (!b) {
            throw new AssertionFailedError("should be true");
        }
    }

    public static void assertFalse(boolean b) {
        if (b) {
            throw new AssertionFailedError("should be false");
        }
    }

    /**
     * Requires w of at least 1 and h of at least 3, because pixels are set at rows 0 to 2.
     */
    public static Bitmap createTestBitmap(int w, int h, Bitmap.Config cfg) {
        Bitmap b = Bitmap.createBitmap(w, h, cfg);
        b.eraseColor(0xFF000000);
        b.setPixel(0, 0, 0xFFFF0000);
        b.setPixel(0, 1, 0xFF00FF00);
        b.setPixel(0, 2, 0xFF0000FF);
        // When w is 1 and h is 3 this overwrites the blue pixel at (0, 2), and assertTestBitmap
        // then fails on that pixel.
        b.setPixel(w - 1, h - 1, 0xFFFFFFFF);
        return b;
    }

    public static void assertTestBitmap(int w, int h, Bitmap.Config cfg, Bitmap bmp) {
        if (bmp == null) {
            throw new AssertionFailedError("bitmap should not be null");
        }
        if (w != bmp.getWidth()) {
            throw new AssertionFailedError("bitmap width is different: " + w + " != " + bmp.getWidth());
        }
        if (h != bmp.getHeight()) {
            throw new AssertionFailedError("bitmap height is different: " + h + " != " + bmp.getHeight());
        }
        if (cfg != bmp.getConfig()) {
            throw new AssertionFailedError("bitmap config is different: " + cfg + " != " + bmp.getConfig());
        }
        if (bmp.getPixel(0, 0) != 0xFFFF0000) {
            throw new AssertionFailedError("bitmap is different");
        }
        if (bmp.getPixel(0, 1) != 0xFF00FF00) {
            throw new AssertionFailedError("bitmap is different");
        }
        if (bmp.getPixel(0, 2) != 0xFF0000FF) {
            throw new AssertionFailedError("bitmap is different");
        }
        if (bmp.getPixel(w - 1, h - 1) != 0xFFFFFFFF) {
            throw new AssertionFailedError("bitmap is different");
        }
        // Reads row 4, so assertTestBitmap needs h of at least 5; that pixel must still be the
        // black fill, which also fails when it is the bottom-right corner (w of 1, h of 5).
        if (bmp.getPixel(0, 4) != 0xFF000000) {
            throw new AssertionFailedError("bitmap is different");
        }
    }
}
