/*
 * Holds a rectangle's four edges as doubles; each getter narrows one edge to float for drawing
 * calls.
 */
package de.brilaro.lib.graphics;

/**
 * A rectangle with double precision.
 */
public class RectD {
    public double left, top, right, bottom;

    public float getLeftF() {
        return (float) left;
    }

    public float getTopF() {
        return (float) top;
    }

    public float getRightF() {
        return (float) right;
    }

    public float getBottomF() {
        return (float) bottom;
    }
}
