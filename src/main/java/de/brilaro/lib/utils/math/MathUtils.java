package de.brilaro.lib.utils.math;

import android.util.FloatMath;

import java.util.Random;

/**
 * Static helpers for layout and animation code: rounding, bit tricks, random off-screen start
 * positions, signed angles, a separating-axis overlap test for four-corner rectangles,
 * scale-to-fit and distance. All random helpers draw from one shared generator.
 */
public class MathUtils {
	
	/**
	 * Seeded from the clock, so sequences differ between runs. All random helpers here share it.
	 */
	private static Random s_randomGenerator = new Random(System.currentTimeMillis());
	
	public static final int nextRandomInt(int n) {
		return s_randomGenerator.nextInt(n);
	}
	
	public static int round(float f) {
		// f != f holds only for NaN, which maps to 0. Other values round half up: 2.5 gives
		// floor(3.0) = 3, and -2.5 gives floor(-2.0) = -2.
		return (f != f) ? 0 : (int) FloatMath.floor(0.5f + f);
	}
	
	/**
	 * get the smallest power of two greater than n as int value
	 * @param n signed value
	 * @return the smallest power of two value greater than n (for non-negative n)
	 */
	public static int nearestPowerOf2(int n)
	{
		// The shifts copy the highest set bit into every lower bit, and adding 1 carries into the
		// next power. For 5 (101) the mask is 111 = 7, so the result is 8. For 8 the result is 16,
		// and for 0 it is 1. A negative n spreads sign bits to -1 and yields 0.
		int mask = n;
		mask |= mask >> 16;
		mask |= mask >> 8;
		mask |= mask >> 4;
		mask |= mask >> 2;
		mask |= mask >> 1;
		
		return mask + 1;
	}
	
	public static final Vec2DInt getRandomOuterPos(int screenWidth, int screenHeight, int childWidth, int childHeight) {
		
		Vec2DInt res = new Vec2DInt();
		// Chooses a side: 0 puts x just past the right edge, 1 at -screenWidth-childWidth, 2
		// below, 3 above. The free coordinate is uniform in [-child, screen). With screenHeight
		// 480, childHeight 50 and a float of 0.5, case 0 gives y = (int)(-50 + 530*0.5) = 215.
		switch (MathUtils.nextRandomInt(4)) {
		case 0:
			res.x = screenWidth;
			res.y = (int) (-childHeight + (screenHeight + childHeight) * MathUtils.nextRandomFloat());
			break;
		case 1:
			res.x = -screenWidth - childWidth;
			res.y = (int) (-childHeight + (screenHeight + childHeight) * MathUtils.nextRandomFloat());
			break;
		case 2:
			res.x = (int) (-childWidth + (screenWidth + childWidth) * MathUtils.nextRandomFloat());
			res.y = screenHeight + childHeight;
			break;
		case 3:
			res.x = (int) (-childWidth + (screenWidth + childWidth) * MathUtils.nextRandomFloat());
			res.y = -screenHeight - childHeight;
			break;

		}
		return res;
	}

	public static final Vec2DInt getRandomOuterPosLR(int width, int height) {
		
		Vec2DInt res = new Vec2DInt();
		// x is width to the right or -width to the left, and y is uniform in [-height/2,
		// height/2); height 480 gives [-240, 240).
		switch (MathUtils.nextRandomInt(2)) {
		case 0:
			res.x = width;
			res.y = (int) (-height / 2 + height * MathUtils.nextRandomFloat());
			break;
		case 1:
			res.x = -width;
			res.y = (int) (-height / 2 + height * MathUtils.nextRandomFloat());
			break;
		}
		return res;
	}
	
	public static final float nextRandomFloat() {
		return s_randomGenerator.nextFloat();
	}

    public static final float nextRandomFloatFair() {
        // Maps [0,1) linearly onto [-1,1).
        return (s_randomGenerator.nextFloat() - 0.5f) * 2f;
    }
	
	public static final double getAgle(float pivotX, float pivotY, float p1x, float p1y, float p2x, float p2y) {

		float r1x = p1x - pivotX;
		float r1y = p1y - pivotY;

		float r2x = p2x - pivotX;
		float r2y = p2y - pivotY;

		float orthoX = r1y;
		float orthoY = -r1x; // orthogonal to r1

		float numerator = r1x * r2x + r1y * r2y;
		// The absolute cosine, clamped at 1 against rounding, makes acos give 0 to 90 degrees. A
		// zero-length vector gives 0/0, NaN, which passes through to the result.
		double d = Math.abs(numerator) / (Math.sqrt(r1x * r1x + r1y * r1y) * Math.sqrt(r2x * r2x + r2y * r2y));
		if (d > 1)
			d = 1;
		else if (d < -1)
			d = -1;
		d = Math.acos(d) * (180 / Math.PI);

		// A negative dot product marks an obtuse angle, so an acute 60 becomes 120.
		if(numerator < 0)
			d = 180.0 - d;

		// The sign comes from the side of r1 that r2 lies on. With pivot (0,0) and p1 (1,0), p2
		// (0,1) gives +90 and p2 (0,-1) gives -90.
		if (orthoX * r2x + orthoY * r2y > 0) {
			d = -d;
		}
		
		return d;
	}
	
	/**
	 * checks if two rects are overlaying
	 * @param ra Array(!) (See below) representing the first rect
	 * @param rb Array(!) (See below) representing the second rect
	 * @return true if the two rects are overlaying
	 * 
	 * the rect arrays hold the four corner points as x,y pairs:
	 * rectArray = {x0, y0, x1, y1, x2, y2, x3, y3}
	 * 
	 */
	public static final boolean areRectsColliding(float[] ra, float[] rb) {
		//all 4 axes for separation axis theorem
		float a1x = ra[2] - ra[0]; 
		// These axes assume corner 0 is adjacent to corners 1 and 2 and corner 3 is opposite 0.
		// Pairs 0-1 and 1-3 of ra and 0-2 and 0-1 of rb are then edge directions.
		float a1y = ra[3] - ra[1]; 
		float a2x = ra[2] - ra[6];  
		float a2y = ra[3] - ra[7]; 
		float a3x = rb[0] - rb[4];  
		float a3y = rb[1] - rb[5]; 
		float a4x = rb[0] - rb[2];  
		float a4y = rb[1] - rb[3]; 
		
		// Evaluation stops at the first separating axis; the rects collide only if their
		// projections overlap on all four.
		return isAxisCollision(ra, rb, a1x, a1y) &&
			   isAxisCollision(ra, rb, a2x, a2y) &&
			   isAxisCollision(ra, rb, a3x, a3y) &&
			   isAxisCollision(ra, rb, a4x, a4y);
	}
	
	private static final boolean isAxisCollision(float[] ra, float[] rb, float ax, float ay) {

		// Every corner is projected onto the axis, and each rect's range is kept as min and max.
		// The a* values hold rb and the b* values hold ra.
		int aMinScalar = GenerateScalar(rb[0], rb[1], ax, ay);
		int aMaxScalar = aMinScalar;
		int tScalar = GenerateScalar(rb[2], rb[3], ax, ay);
		aMinScalar = Math.min(aMinScalar, tScalar);
		aMaxScalar = Math.max(aMaxScalar, tScalar);
		tScalar = GenerateScalar(rb[4], rb[5], ax, ay);
		aMinScalar = Math.min(aMinScalar, tScalar);
		aMaxScalar = Math.max(aMaxScalar, tScalar);
		tScalar = GenerateScalar(rb[6], rb[7], ax, ay);
		aMinScalar = Math.min(aMinScalar, tScalar);
		aMaxScalar = Math.max(aMaxScalar, tScalar);
		
		int bMinScalar = GenerateScalar(ra[0], ra[1], ax, ay);
		int bMaxScalar = bMinScalar;
		tScalar = GenerateScalar(ra[2], ra[3], ax, ay);
		bMinScalar = Math.min(bMinScalar, tScalar);
		bMaxScalar = Math.max(bMaxScalar, tScalar);
		tScalar = GenerateScalar(ra[4], ra[5], ax, ay);
		bMinScalar = Math.min(bMinScalar, tScalar);
		bMaxScalar = Math.max(bMaxScalar, tScalar);
		tScalar = GenerateScalar(ra[6], ra[7], ax, ay);
		bMinScalar = Math.min(bMinScalar, tScalar);
		bMaxScalar = Math.max(bMaxScalar, tScalar);
		
		// True when either range contains the other's max, which covers partial overlap and
		// containment. [0,10] against [5,15] is true, as is [0,10] against [2,5]. Touching
		// endpoints count as overlap.
		if((bMinScalar <= aMaxScalar && bMaxScalar >= aMaxScalar) ||  (aMinScalar <= bMaxScalar && aMaxScalar >= bMaxScalar))
			return true;
		return false;
	}
	
	/**
	 * The projection scaled back by the axis works out to the dot product c·a, truncated to int.
	 * c=(3,4) with a=(2,0) gives 6. Both rects share this scale, so comparisons hold.
	 */
	private static final int GenerateScalar(float cx, float cy, float ax, float ay) {
		float aNumerator = (cx * ax + cy * ay);
        float aDenominator = ax * ax + ay * ay;
        float aDivisionResult = aNumerator / aDenominator;
        float cpx = aDivisionResult * ax;
        float cpy = aDivisionResult * ay;

        return (int)(ax * cpx + ay * cpy);
	}
	
	/**
	 * Uniform scale that fits the source inside the target: 200x100 into 100x100 gives min(0.5,
	 * 1.0) = 0.5.
	 */
	public static final float fitInside(final int srcWidth, final int srcHeight, final int targetWidth, final int targetHeight) {
		final float masstabX = targetWidth / (float)srcWidth;
		final float masstabY = targetHeight / (float)srcHeight;
		return Math.min(masstabX, masstabY);
	}
	
	public static final float distance(float p1x, float p1y, float p2x, float p2y) {
		float vx = p1x - p2x;
		float vy = p1y - p2y;
		return FloatMath.sqrt(vx * vx + vy * vy);
	}
}
