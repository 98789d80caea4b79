package de.brilaro.lib.view.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Simple Animation over alpha
 *
 */
public class AlphaAnimation extends Animation {
	private float mFromAlpha;
	private float mToAlpha;
	/**
	 * true if from and to alpha were inverted
	 */
	private boolean mInverted = false;
	
	public AlphaAnimation(float fromAlpha, float toAlpha){
		mFromAlpha=fromAlpha;
		mToAlpha=toAlpha;
		// Initialized with zero sizes because the alpha does not depend on the view or parent
		// bounds.
		initialize(0, 0, 0, 0);
	}
	
	public void set(float fromAlpha, float toAlpha){
		mFromAlpha=fromAlpha;
		mToAlpha=toAlpha;
	}
	
	/**
	 * Returns the start of the animation, e.g. the alpha at the beginning of the
	 * animation
	 */
	public float getFromAlpha(){
		return mFromAlpha;
	}
	
	/**
	 * Returns the end of the animation, e.g. the alpha at the end of the
	 * animation
	 */
	public float getToAlpha(){
		return mToAlpha;
	}
	
	/**
	 * Inverts the fromAlpha and toAlpha value
	 */
	public void invert(){
		float tmp = mToAlpha;
		mToAlpha=mFromAlpha;
		mFromAlpha=tmp;
		// Toggles on every call, so two inverts restore both the values and the flag.
		mInverted=!mInverted;
	}
	
	public boolean isInverted(){
		return mInverted;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		//just interpolate the alpha by interpolateTime of Androids Interpolation
		float fromAlpha = mFromAlpha;
		// Linear in interpolatedTime. For example, from 1 to 0 at time 0.25 gives alpha 0.75.
		t.setAlpha(fromAlpha+(mToAlpha-fromAlpha)*interpolatedTime);
		
	}
	
	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}
	
	@Override
	public boolean willChangeBounds() {	
		return false;
	}

}
