package de.brilaro.core.math;

import de.brilaro.core.graphics.Rect;

public class UtilMath
{
    public final static float MM_TO_INCH             = 0.03937008f;
    public final static float GOLDEN_RATION_UPPER    = 0.618034f;
    public final static float GOLDEN_RATION_LOWER    = 0.38196602f;

    /**
     * Separating axis test for two rotated rectangles, each given as 4 corners (8 coordinates).
     * 
     * @param a
     * @param b
     * @return true if the rectangles overlap on every tested axis
     */
    public final static boolean areRectsColliding(float[] a, float b[])
    {
        // 4 axis, in fact we only need 2 axis but it is better readable and it will work anyway

        float axis1x = a[0 + 2] - a[0 + 0];
            // Corners are 8 floats as x,y pairs, so index 0+k is the x and 1+k the y of a corner.
            // Axes are corner-to-corner edges, which makes a sensible result rely on adjacent
            // array corners being adjacent in the rectangle.
            float axis1y = a[1 + 2] - a[1 + 0];

            float axis2x = a[0 + 2] - a[0 + 6];
            float axis2y = a[1 + 2] - a[1 + 6];

            float axis3x = b[0 + 0] - b[0 + 4];
            float axis3y = b[1 + 0] - b[1 + 4];

            float axis4x = b[0 + 0] - b[0 + 2];
            float axis4y = b[1 + 0] - b[1 + 2];

            // Returns true only when all four projections overlap; a single separating axis proves
            // there is no collision.
            if (isAxisCollision(a, b, axis1x, axis1y) && isAxisCollision(a, b, axis2x, axis2y) && isAxisCollision(a, b, axis3x, axis3y) && isAxisCollision(a, b, axis4x, axis4y))
            {
                return true;
            }
            else
            {
                return false;
            }
    }

    private final static boolean isAxisCollision(float[] a, float b[], float ax, float ay)
    {
        // Each projection is truncated to int by GenerateScalar, so overlaps narrower than one
        // unit along an axis can be lost.
        int maxOfB = 0;
        int minOfB = 0;
        int maxOfA = 0;
        int minOfA = 0;
        // get the maxmin scalar values and with the axis

        // rect b
        int scalarP1 = GenerateScalar(b[0 + 0], b[1 + 0], ax, ay);
        int scalarP2 = GenerateScalar(b[0 + 2], b[1 + 2], ax, ay);
        minOfB = Math.min(scalarP1, scalarP2);
        maxOfB = Math.max(scalarP1, scalarP2);
        scalarP1 = GenerateScalar(b[0 + 4], b[1 + 4], ax, ay);
        minOfB = Math.min(minOfB, scalarP1);
        maxOfB = Math.max(maxOfB, scalarP1);
        scalarP1 = GenerateScalar(b[0 + 6], b[1 + 6], ax, ay);
        minOfB = Math.min(minOfB, scalarP1);
        maxOfB = Math.max(maxOfB, scalarP1);

        // rect a
        scalarP1 = GenerateScalar(a[0 + 0], a[1 + 0], ax, ay);
        scalarP2 = GenerateScalar(a[0 + 2], a[1 + 2], ax, ay);
        minOfA = Math.min(scalarP1, scalarP2);
        maxOfA = Math.max(scalarP1, scalarP2);
        scalarP1 = GenerateScalar(a[0 + 4], a[1 + 4], ax, ay);
        minOfA = Math.min(minOfA, scalarP1);
        maxOfA = Math.max(maxOfA, scalarP1);
        scalarP1 = GenerateScalar(a[0 + 6], a[1 + 6], ax, ay);
        minOfA = Math.min(minOfA, scalarP1);
        maxOfA = Math.max(maxOfA, scalarP1);

        // This counts as overlap only when one interval contains the other's maximum. When A lies
        // wholly inside B, both checks fail and the result is false.
        if (minOfA <= maxOfB && maxOfA >= maxOfB)
            return true;
        if (minOfB <= maxOfA && maxOfB >= maxOfA)
            return true;
        return false;
    }

    /*
     * scalar value of the point projected onto the axis
     */
    private final static int GenerateScalar(float x, float y, float ax, float ay)
    {
        // calulate the scalarElement
        float scalarElement = (x * ax + y * ay) / (ax * ax + ay * ay);
        // Each component is weighted by the square of its axis component and then summed. For axis
        // (1,0) and point (3,4), the result is 3.
        x = (ax * (scalarElement * ax));
        y = (ay * (scalarElement * ay));
        // For a zero-length axis the division yields NaN, and the int cast then turns it into 0.
        float scalar = x + y;
        return (int) scalar;
    }

    public static final double getAgle(float aX, float aY, float bX, float bY, float cX, float cY)
    {
        return getAgle(bX - aX, bY - aY, cX - aX, cY - aY);
    }

    /**
     * Angle between the vectors a-b and c-d.
     *
     * @param aX
     * @param aY
     * @param bX
     * @param bY
     * @param cX
     * @param cY
     * @param dX
     * @param dY
     * @return signed angle in degrees
     */
    public static final double getAgle(float aX, float aY, float bX, float bY, float cX, float cY, float dX, float dY)
    {
        return getAgle(aX - bX, aY - bY, cX - dX, cY - dY);
    }

    /**
     * Signed angle in degrees from vector o to vector n, in the range -180..180.
     */
    public static final double getAgle(float oX, float oY, float nX, float nY)
    {
        // y component of the vector (oY, vY) perpendicular to o
        float vY = -oX;
        float dotX = oX * nX;

        float sign = oY * nY + dotX;

        // Uses the absolute value of the dot product, so acos only yields 0..90 degrees. The sign
        // check below maps obtuse angles into 90..180.
        double agle = Math.abs(sign) / (Math.sqrt(oX * oX + oY * oY) * Math.sqrt(nX * nX + nY * nY));
        // Clamps away rounding that would push acos outside its domain. After Math.abs, only the
        // upper bound can be hit.
        if (agle > 1)
        {
            agle = 1;
        }
        else if (agle < -1)
        {
            agle = -1;
        }

        agle = Math.acos(agle);
        agle *= 180.0 / Math.PI;

        if (sign < 0)
        {
            agle = 180 - agle;
        }

        // n lies on the side of the perpendicular vector
        if (oY * nX + vY * nY > 0.0f)
        {
            agle = -agle;
        }

        return agle;
    }

    /**
     * Scale that makes a1 x a2 fit within b1 x b2. For example, 200x100 into 100x100 gives 0.5. A
     * zero a1 or a2 gives infinity, or NaN if the matching b is also zero.
     */
    public final static float fitInside(final int a1, final int a2, final int b1, final int b2)
    {
        return Math.min((float) b1 / a1, (float) b2 / a2);
    }

    /**
     * Scale that makes a1 x a2 cover b1 x b2. For example, 200x100 over 100x100 gives 1.0.
     */
    public final static float fitOutside(final int a1, final int a2, final int b1, final int b2)
    {
        return Math.max((float) b1 / a1, (float) b2 / a2);
    }

    public final static float fitInside(final float a1, final float a2, final float b1, final float b2)
    {
        return Math.min((float) b1 / a1, (float) b2 / a2);
    }

    public static void fitOutsideCenter(int oldW, int oldH, float newW, float newH, Rect rect)
    {
        // The fractional parts of newW and newH are dropped before the ratio is computed.
        fitOutsideCenter(oldW, oldH, (int) newW, (int) newH, rect);
    }

    /**
     * Writes into rect the largest box with aspect newW:newH inside oldW x oldH, centred. For
     * example, old 200x100 and new 100x100 give 100x100 at left 50.
     */
    public static void fitOutsideCenter(int oldW, int oldH, int newW, int newH, Rect rect)
    {
        final float targetRatio = (float) oldW / oldH;
        final float sourceRatio = (float) newW / newH;

        int desiredWidth = oldW;
        int desiredHeight = oldH;
        if (sourceRatio < targetRatio)
        {
            desiredWidth = (int) (oldW * (sourceRatio / targetRatio));
        }
        else
        {
            // oldH * (newH/newW) * (oldW/oldH) reduces to oldW * newH / newW.
            desiredHeight = (int) (oldH * ((float) newH / newW) * targetRatio);
        }
        rect.set(0, 0, desiredWidth, desiredHeight);
        // center the rect inside oldW x oldH
        int targetLeft = oldW / 2 - desiredWidth / 2;
        int targetTop = oldH / 2 - desiredHeight / 2;
        rect.set(targetLeft, targetTop, targetLeft + desiredWidth, targetTop + desiredHeight);

    }

    public static double distPointToLine(final Vec2f pt, final Vec2f start, final Vec2f end)
    {
        Vec2f lineDir = Vec2f.sub(end, start);
        // distance from pt to its projection onto the line through start with direction lineDir
        return Vec2f.dist(pt, start.add(lineDir.mul((float) ((double) Vec2f.dot(Vec2f.sub(pt, start), lineDir) / Vec2f.dot(lineDir, lineDir)))));
    }

    public static Vec2f closestPointOnLine(final Vec2f pt, final Vec2f start, final Vec2f end)
    {
        Vec2f lineDir = Vec2f.sub(end, start);
        // projection of pt onto the line through start with direction lineDir
        return start.add(lineDir.mul((float) ((double) Vec2f.dot(Vec2f.sub(pt, start), lineDir) / Vec2f.dot(lineDir, lineDir))));
    }

}
