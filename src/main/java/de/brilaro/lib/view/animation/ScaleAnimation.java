package de.brilaro.lib.view.animation;

/**
 * Scale animation about a pivot given in pixels.
 */
public class ScaleAnimation extends android.view.animation.ScaleAnimation {

	public ScaleAnimation(float fromX, float toX, float fromY, float toY, float pivotX, float pivotY) {
		// Passes the pivot as absolute pixels, the meaning these arguments have in the platform
		// constructor.
		super(fromX, toX, fromY, toY, pivotX, pivotY);
	}
}
