/*
 * Keeps the one place where the package's seven filter classes are handed to ImageFilterFactory,
 * plus two linear maps between a percentage and a color value that pin 100 percent to 256.
 */
package de.brilaro.android.bitmap.effects;

import de.brilaro.imageeffects.ImageFilterFactory;

/**
 * Registers the effects of this package and converts between percentages and color values.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class Effects {
    public static void registerAll() {
        ImageFilterFactory.register(Grayscale.class);
        ImageFilterFactory.register(Sepia.class);
        ImageFilterFactory.register(WhiteBalance.class);
        ImageFilterFactory.register(TuneImage.class);
        ImageFilterFactory.register(BoostUp.class);
        ImageFilterFactory.register(Vignette.class);
        ImageFilterFactory.register(Hue.class);
    }

    /**
     * The result is truncated toward zero: 100 gives 256, 50 gives 128, 0 gives 0 and 150 gives
     * 384.
     */
    public static int getColor(float percentage) {
        return (int) (256 + (percentage - 100) / 100 * 256);
    }

    /**
     * Inverse of getColor; truncation can lose a step on a round trip, e.g. 99.9 gives 255, which
     * comes back as 99.
     */
    public static int getPercentage(int color) {
        return (int) (100.0 + (color - 256.0f) / 256.0f * 100);
    }
}
