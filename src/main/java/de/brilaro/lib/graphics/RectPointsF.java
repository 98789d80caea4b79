/*
 * Holds a rectangle's four corners as eight floats, so they can be moved by a Matrix and then
 * tested for overlap or reduced back to an axis-aligned box. The set overloads fill the corners,
 * mapRect moves them in place, intersects passes both corner arrays to
 * MathUtils.areRectsColliding, and getBoundingBox reads the extremes.
 */
package de.brilaro.lib.graphics;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import de.brilaro.lib.utils.math.MathUtils;

import java.io.Serializable;

/**
 * Same as RectPoints, but with full float accuracy.
 */
public class RectPointsF implements Serializable {
	/**
	 * Indices into coordinates: even slots hold x and odd slots hold y, in the order top-left,
	 * top-right, bottom-left, bottom-right.
	 */
	public static final int TOP_LEFT_X = 0;
	public static final int TOP_LEFT_Y = 1;

	public static final int TOP_RIGHT_X = 2;
	public static final int TOP_RIGHT_Y = 3;

	public static final int BOT_LEFT_X = 4;
	public static final int BOT_LEFT_Y = 5;

	public static final int BOT_RIGHT_X = 6;
	public static final int BOT_RIGHT_Y = 7;

	public float[] coordinates = new float[8];

	/**
	 * Scratch instance shared by the Rect and RectF intersects overloads. They lock on the class
	 * while they fill and read it, because another thread could otherwise overwrite its corners.
	 */
	private static final RectPointsF sTmp = new RectPointsF();

	public void set(RectPointsF r) {
		System.arraycopy(r.coordinates, 0, coordinates, 0, 8);
	}

	/**
	 * Transforms all four corners in place. After a rotation or skew they no longer form an
	 * axis-aligned rectangle, so getBoundingBox has to scan every corner.
	 */
	public void mapRect(Matrix m) {
		m.mapPoints(coordinates);
	}

	public void set(RectD r) {
		coordinates[0] = r.getLeftF();
		coordinates[1] = r.getTopF();

		coordinates[2] = r.getRightF();
		coordinates[3] = r.getTopF();

		coordinates[4] = r.getLeftF();
		coordinates[5] = r.getBottomF();

		coordinates[6] = r.getRightF();
		coordinates[7] = r.getBottomF();
	}

	public void set(RectF r) {
		coordinates[0] = r.left;
		coordinates[1] = r.top;

		coordinates[2] = r.right;
		coordinates[3] = r.top;

		coordinates[4] = r.left;
		coordinates[5] = r.bottom;

		coordinates[6] = r.right;
		coordinates[7] = r.bottom;
	}

	public void set(Rect r) {
		coordinates[0] = r.left;
		coordinates[1] = r.top;

		coordinates[2] = r.right;
		coordinates[3] = r.top;

		coordinates[4] = r.left;
		coordinates[5] = r.bottom;

		coordinates[6] = r.right;
		coordinates[7] = r.bottom;
	}

	/**
	 * Tests whether this rectangle collides with the given one. Uses a shared
	 * temporary instance, so the call is synchronized on the class.
	 * 
	 * @param r
	 *            Rect to test for intersection
	 */
	public boolean intersects(RectF r) {
		synchronized (RectPointsF.class) {
			sTmp.set(r);
			return MathUtils.areRectsColliding(this.coordinates, sTmp.coordinates);
		}
	}

	public boolean intersects(Rect r) {
		synchronized (RectPointsF.class) {
			sTmp.set(r);
			return MathUtils.areRectsColliding(this.coordinates, sTmp.coordinates);
		}
	}

	/**
	 * Needs no lock because it does not touch the shared scratch instance.
	 */
	public boolean intersects(RectPointsF r) {
		return MathUtils.areRectsColliding(this.coordinates, r.coordinates);
	}

	/**
	 * For example, corners (0,0), (10,2), (-2,8) and (8,10) give left -2, top 0, right 10 and
	 * bottom 10.
	 */
	public void getBoundingBox(RectF r) {

		float top = Float.MAX_VALUE;
		// -Float.MAX_VALUE seeds the maximum, not Float.MIN_VALUE, because MIN_VALUE is the
		// smallest positive float.
		float bottom = -Float.MAX_VALUE;
		for (int i = 1; i < 8; i += 2) {
			if (top > coordinates[i]) {
				top = coordinates[i];
			}
			if (bottom < coordinates[i]) {
				bottom = coordinates[i];
			}
		}

		float left = Float.MAX_VALUE;
		float right = -Float.MAX_VALUE;
		for (int i = 0; i < 8; i += 2) {
			if (left > coordinates[i]) {
				left = coordinates[i];
			}
			if (right < coordinates[i]) {
				right = coordinates[i];
			}
		}
		r.set(left, top, right, bottom);
	}
}
