package de.brilaro.lib.graphics;

/**
 * A width and a height in pixels.
 */
public class Size {
    /**
     * Plain mutable fields with no checks; zero or negative values are kept.
     */
    public int width;
    public int height;
}
