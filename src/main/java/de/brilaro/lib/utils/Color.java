package de.brilaro.lib.utils;

/**
 * HSV conversions of single pixels, in plain Java for loops over whole images.
 */
public class Color {

    /**
     * Fills hsv with hue (0..360), saturation and value (0..1) of the colour r, g, b (0..255).
     */
    public static void RGBToHSV(int r, int g, int b, float[] hsv) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        // A float delta keeps the hue divisions below from being integer divisions.
        float delta = max - min;
        float h = 0;
        if (delta > 0) {
            if (max == r) {
                // Red checked first: r=255, g=0, b=255 gives (0 - 255) / 255 = -1, times 60 is
                // -60, wrapped to 300.
                h = (g - b) / delta;
            } else if (max == g) {
                h = 2 + (b - r) / delta;
            } else {
                h = 4 + (r - g) / delta;
            }
            h *= 60;
            // Only the red sector can go negative.
            if (h < 0) {
                h += 360;
            }
        }
        hsv[0] = h;
        hsv[1] = max == 0 ? 0 : delta / max;
        hsv[2] = max / 255f;
    }

    /**
     * @return the opaque colour 0xFFRRGGBB of hsv as given by {@link #RGBToHSV(int, int, int, float[])}
     */
    public static int HSVToRGB(float[] hsv) {
        // The double modulo wraps negative hues too: -30 gives 330, then sector 5.5.
        float h = ((hsv[0] % 360) + 360) % 360 / 60f;
        float s = Math.max(0, Math.min(1, hsv[1]));
        float v = Math.max(0, Math.min(1, hsv[2]));
        int i = (int) h;
        float f = h - i;
        float p = v * (1 - s);
        float q = v * (1 - s * f);
        float t = v * (1 - s * (1 - f));
        float r, g, b;
        switch (i) {
        case 0: r = v; g = t; b = p; break;
        case 1: r = q; g = v; b = p; break;
        case 2: r = p; g = v; b = t; break;
        case 3: r = p; g = q; b = v; break;
        case 4: r = t; g = p; b = v; break;
        default: r = v; g = p; b = q; break;
        }
        return 0xFF000000 | (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }
}
