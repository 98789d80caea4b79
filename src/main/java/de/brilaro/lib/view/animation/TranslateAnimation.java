package de.brilaro.lib.view.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A translate animation in pixels whose values can be changed after it was created, even while
 * it runs.
 */
public class TranslateAnimation extends Animation {
    private float m_fromXDelta, m_toXDelta, m_fromYDelta, m_toYDelta;

    public TranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        set(fromXDelta, toXDelta, fromYDelta, toYDelta);
    }

    /**
     * Takes effect on the next frame, since applyTransformation reads the fields each time.
     */
    public void set(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        m_fromXDelta = fromXDelta;
        m_toXDelta = toXDelta;
        m_fromYDelta = fromYDelta;
        m_toYDelta = toYDelta;
    }

    public void setToYValue(float toYDelta) {
        m_toYDelta = toYDelta;
    }

    /**
     * Swaps the start and end values.
     */
    public void reverse() {
        set(m_toXDelta, m_fromXDelta, m_toYDelta, m_fromYDelta);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in the interpolated time; from 0 to 100 at 0.25 gives 25.
        float dx = m_fromXDelta + (m_toXDelta - m_fromXDelta) * interpolatedTime;
        float dy = m_fromYDelta + (m_toYDelta - m_fromYDelta) * interpolatedTime;
        t.getMatrix().setTranslate(dx, dy);
    }
}
