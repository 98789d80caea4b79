package de.brilaro.lib.view.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An implementation of a {@link Animation} to animate a view based on
 * translation and rotations, around one passed rotation point.
 */
public class RotTransAnimation extends Animation {
	private float m_fromXDelta, m_toXDelta, m_fromYDelta, m_toYDelta, m_fromRot = 0, m_toRot = 0,
			m_rotX = 0, m_rotY = 0;

	/**
	 * Creates a new RotTrans animation with initial values for animation.
	 * 
	 * @param fromXDelta
	 *            the x start pos
	 * @param toXDelta
	 *            the x end pos
	 * @param fromYDelta
	 *            the y start pos
	 * @param toYDelta
	 *            the y end pos
	 * @param fromRot
	 *            the rotation ie at 0% progress of this animation
	 * @param toRot
	 *            the rotation ie at 100% progress of this animation
	 * @param rotX
	 *            the x position of the rotation point
	 * @param rotY
	 *            the y position of the rotation point
	 */
	public RotTransAnimation(float fromXDelta, float toXDelta,
			float fromYDelta, float toYDelta, float fromRot, float toRot,
			float rotX, float rotY) {
		this.m_fromXDelta = fromXDelta;
		this.m_toXDelta = toXDelta;
		this.m_fromYDelta = fromYDelta;
		this.m_toYDelta = toYDelta;
		this.m_fromRot = fromRot;
		this.m_toRot = toRot;
		this.m_rotX = rotX;
		this.m_rotY = rotY;

	}

	/**
	 * enables re setting of an animation, but does not reset the animation it
	 * they was used.
	 * 
	 * @param fromXDelta
	 *            the x start delta
	 * @param toXDelta
	 * @param fromYDelta
	 * @param toYDelta
	 * @param degreeFrom
	 * @param degreeTo
	 * @param rotX
	 *            the x position of the rotation point
	 * @param rotY
	 *            the y position of the rotation point
	 */
	public void set(float fromXDelta, float toXDelta, float fromYDelta,
			float toYDelta, float degreeFrom, float degreeTo, float rotX,
			float rotY) {
		this.m_fromXDelta = fromXDelta;
		this.m_toXDelta = toXDelta;
		this.m_fromYDelta = fromYDelta;
		this.m_toYDelta = toYDelta;
		this.m_fromRot = degreeFrom;
		this.m_toRot = degreeTo;
		this.m_rotX = rotX;
		this.m_rotY = rotY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		// the current translation (optimization - don't interpolate if delta is
		// 0)
		float dx = m_fromXDelta;
		float dy = m_fromYDelta;

		// the current rotation
		float rot = m_fromRot;

		// Skipping interpolation when from equals to gives the same result without the arithmetic.
		if (m_fromXDelta != m_toXDelta)
			dx = m_fromXDelta + ((m_toXDelta - m_fromXDelta) * interpolatedTime);

		if (m_fromYDelta != m_toYDelta)
			dy = m_fromYDelta + ((m_toYDelta - m_fromYDelta) * interpolatedTime);

		if (m_fromRot != m_toRot)
			rot = m_fromRot + ((m_toRot - m_fromRot) * interpolatedTime);

		Matrix m = t.getMatrix();
		// setRotate overwrites the matrix, and the translation is applied after the rotation. As a
		// result, dx and dy move the rotated view in unrotated coordinates. For example, a
		// rotation of 90 around (0,0) with dx 10 maps (5,0) to (10,5).
		m.setRotate(rot, m_rotX, m_rotY);
		m.postTranslate(dx, dy);

	}

}
