package de.brilaro.lib.view.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A scale and translate animation
 *
 */
public class ScaleTransAnimation extends Animation {

	private float  m_fromXDelta, m_toXDelta, m_fromYDelta,
		m_toYDelta, m_fromXScale, m_toXScale, m_fromYScale, 
		m_toYScale;
	
	
	
	
		
	
	
	
	public ScaleTransAnimation(float fromXDelta, float toXDelta,
			float fromYDelta, float toYDelta, float fromXScale, float toXScale,
			float fromYScale, float toYScale) {
		
			this.m_fromXDelta= fromXDelta;
			this.m_toXDelta= toXDelta;
			this.m_fromYDelta= fromYDelta;
			this.m_toYDelta= toYDelta;
			this.m_fromXScale= fromXScale;
			this.m_toXScale= toXScale;
			this.m_fromYScale= fromYScale;
			this.m_toYScale= toYScale;
	}
	/**
	 * Call only if animation is stopped, cause it should not reset the 
	 * animation state
	 * @param fromXDelta
	 * @param toXDelta
	 * @param fromYDelta
	 * @param toYDelta
	 * @param fromXScale
	 * @param toXScale
	 * @param fromYScale
	 * @param toYScale
	 */
	public void set(float fromXDelta, float toXDelta,
			float fromYDelta, float toYDelta, float fromXScale, float toXScale,
			float fromYScale, float toYScale) {
		
			this.m_fromXDelta= fromXDelta;
			this.m_toXDelta= toXDelta;
			this.m_fromYDelta= fromYDelta;
			this.m_toYDelta= toYDelta;
			this.m_fromXScale= fromXScale;
			this.m_toXScale= toXScale;
			this.m_fromYScale= fromYScale;
			this.m_toYScale= toYScale;
	}
	
	
	
	
	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation t) {
		// the current translation (optimization - don't interpolate if delta is
				// 0)
				float dx = m_fromXDelta;
				float dy = m_fromYDelta;
				float sx =  m_fromXScale;
				float sy = m_fromYScale;
				
				
				// Equal from and to values are kept unchanged, which yields the same value
				// interpolation would give.
				if (m_fromXDelta != m_toXDelta)
					dx = m_fromXDelta
							+ ((m_toXDelta - m_fromXDelta) * interpolatedTime);

				if (m_fromYDelta != m_toYDelta)
					dy = m_fromYDelta
							+ ((m_toYDelta - m_fromYDelta) * interpolatedTime);

				if (m_fromXScale != m_toXScale)
					sx = m_fromXScale
							+ ((m_toXScale - m_fromXScale) * interpolatedTime);

				if (m_fromYScale != m_toYScale)
					sy = m_fromYScale
							+ ((m_toYScale - m_fromYScale) * interpolatedTime);

				Matrix m = t.getMatrix();
				// The scale is around the origin, not around the center, and is overwritten each
				// frame. The translation comes after it, so dx is not scaled. For example, sx 2
				// with dx 10 maps (5,0) to (20,0).
				m.setScale(sx, sy);
				m.postTranslate(dx, dy);		
	}
	
	
	
}
