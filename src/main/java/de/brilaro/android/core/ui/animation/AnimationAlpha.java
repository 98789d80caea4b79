package de.brilaro.android.core.ui.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a plain value from one number to another; the current value is handed on as the
 * transformation's alpha, so it is not limited to 0..1 and can carry an offset or a scale.
 */
public class AnimationAlpha extends Animation {
    private float mFrom;
    private float mTo;

    public AnimationAlpha(float from, float to) {
        set(from, to);
    }

    /**
     * applyTransformation reads these on every frame, so a change also applies to a running
     * animation.
     */
    public void set(float from, float to) {
        mFrom = from;
        mTo = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in interpolatedTime; from 10 to 30 at 0.25 gives 10 + 20 * 0.25 = 15.
        t.setAlpha(mFrom + (mTo - mFrom) * interpolatedTime);
    }
}
