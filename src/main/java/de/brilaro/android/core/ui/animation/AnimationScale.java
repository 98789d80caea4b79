package de.brilaro.android.core.ui.animation;

import android.view.animation.ScaleAnimation;

/**
 * Scale animation about a pivot given in pixels.
 */
public class AnimationScale extends ScaleAnimation {

    public AnimationScale(float fromX, float toX, float fromY, float toY, float pivotX, float pivotY) {
        // This ScaleAnimation constructor takes the pivot as absolute values, so they are pixels.
        super(fromX, toX, fromY, toY, pivotX, pivotY);
    }
}
