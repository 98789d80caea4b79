package de.brilaro.lib.view.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;

/**
 * A animation wrapper that wraps another animation but holds a list of listeners
 * which all listen at the given animation. This is useful to implement the object, which
 * starts an animation, but should listen at past end of the animation.  
 *
 */
public class AnimationListenerListAnimationWrapper extends Animation {
	private Animation mAnimation;
	
	private ArrayList<AnimationListener> mListener = new ArrayList<AnimationListener>();
	
	
	public AnimationListenerListAnimationWrapper(Animation anim){
		
		this.mAnimation=anim;
		// Replaces any listener already set on the wrapped animation and fans every event out to
		// all registered listeners.
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The size is read once, so listeners added during a callback are first called on
				// the next event.
				int s =	mListener.size();
				for(int i = 0; i < s;i++){
					mListener.get(i).onAnimationStart(animation);
				}
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				int s =	mListener.size();
				for(int i = 0; i < s;i++){
					mListener.get(i).onAnimationRepeat(animation);
				}
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				int s =	mListener.size();
				for(int i = 0; i < s;i++){
					mListener.get(i).onAnimationEnd(animation);
				}
			}
		});
	}
	

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mAnimation.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		// Only initialize and getTransformation are delegated. Duration, interpolator and other
		// settings made on the wrapper itself do not reach the wrapped animation.
		return mAnimation.getTransformation(currentTime, outTransformation);
	}
	

	
	@Override
	public void setAnimationListener(AnimationListener listener) {
		// Appends rather than replaces, so earlier listeners keep receiving events.
		addAnimationListener(listener);
	}
	
	public void addAnimationListener(AnimationListener listener){
		mListener.add(listener);
	}

}
