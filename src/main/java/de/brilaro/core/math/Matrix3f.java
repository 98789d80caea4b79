package de.brilaro.core.math;

/**
 * A 3x3 matrix of floats in row-major order, e.g. a 2D transformation; new matrices are the
 * identity.
 */
public final class Matrix3f
{
    /**
     * Index is row*3+col, e.g. m[5] is row 1, column 2.
     */
    public final float[] m = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
}
