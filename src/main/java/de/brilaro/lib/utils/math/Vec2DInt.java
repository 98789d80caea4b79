package de.brilaro.lib.utils.math;

/**
 * A two dimensional integer vector.
 */
public class Vec2DInt {
    /**
     * Public, mutable fields; both start at 0.
     */
    public int x;
    public int y;
}
