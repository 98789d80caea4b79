package de.brilaro.lib.view.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A rotation around the centre of the view, moved by a pivot offset, whose values can be changed
 * after it was created.
 */
public class RotateAnimation extends Animation {
    private float m_fromDegrees, m_toDegrees, m_pivotX, m_pivotY;
    /**
     * The centre of the view in pixels, set only by initialize; 0 before.
     */
    private float m_centerX, m_centerY;

    public RotateAnimation(float fromDegrees, float toDegrees) {
        set(fromDegrees, toDegrees, 0, 0);
    }

    /**
     * @param pivotX
     *            offset of the pivot point from the centre of the view
     * @param pivotY
     *            offset of the pivot point from the centre of the view
     */
    public void set(float fromDegrees, float toDegrees, float pivotX, float pivotY) {
        m_fromDegrees = fromDegrees;
        m_toDegrees = toDegrees;
        m_pivotX = pivotX;
        m_pivotY = pivotY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Halves in float, so an odd width keeps its half pixel, e.g. 101 gives 50.5.
        m_centerX = width / 2f;
        m_centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = m_fromDegrees + (m_toDegrees - m_fromDegrees) * interpolatedTime;
        // The pivot is read each frame, so set takes effect while running; e.g. width 100 and
        // pivotX 10 rotate about x 60.
        t.getMatrix().setRotate(degrees, m_centerX + m_pivotX, m_centerY + m_pivotY);
    }
}
