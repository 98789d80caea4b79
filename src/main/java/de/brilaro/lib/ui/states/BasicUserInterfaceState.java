/*
 * Base class for a screen state that a controller switches between. The constructor registers the
 * state, and it refuses to run while a switch is already in progress. When switch animations are
 * enabled, addView and swapView slide new views in and removeUI slides old views out. Two counters
 * track the pending appear and disappear animations. onAppear fires once the new state's
 * animations finish and the previous state has disappeared. dispatchRelease runs the old state's
 * teardown: releasePriorStateChange first, then view removal, then release, either at once or
 * after the last disappear animation. The controller's reverse flag mirrors every slide direction.
 */
package de.brilaro.lib.ui.states;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import de.brilaro.lib.ui.UIController;
import de.brilaro.lib.utils.Log;

public abstract class BasicUserInterfaceState<Controller extends UIController<?, ?>, CustomClass> {

	public static interface OnSwitchState {
		public void switchState() throws SwitchingException;
	}

	protected Context mContext;
	protected Controller mController;

	public static final int ANIMATION_DURATION = 750; 

	private int mCountAppearAnimations    = 0;
	private int mCountDisappearAnimations = 0;

	private boolean mLastStateDisappeared = false;
	private boolean mThisStateAppeared    = false;

	private boolean mThisStateDisappeared = false;
	
	private boolean mDispatchRelease = false;
	
	private int mOrientation;

	/**
	 * The switching check comes before any field is set, so a state rejected with
	 * SwitchingException is never registered with the controller.
	 */
	public BasicUserInterfaceState(Controller controller, String actionName, View... viewsToExclude) throws SwitchingException {
		if (controller.isSwitching()) 
			throw new SwitchingException();

		Configuration config = controller.getResources().getConfiguration();
		// The orientation is cached here and later updated only by onConfigurationChanged, which
		// the isOrientation methods read.
		mOrientation = config.orientation;

		mController = controller;
		mContext = controller.getContext();

		/*
		 * Registriere diesen State und lege fest, welche Views aus dem alten State erhalten bleiben sollen.
		 */
		mController.setCurrentUIS(this, actionName, viewsToExclude);

		/*
		 * Falls kein Switch beim Hintergrundwechsel stattfindet, wird der Appear direkt ausgeführt. Ansonsten 
		 * triggert der Animationsende-Handler den Appear-Dispatch.
		 */
		if (!mController.areStateSwitchAnimsEnabled()) {
			// With animations off there is nothing to wait for, so the state counts as appeared at
			// once, and onAppear is deferred through mController.post instead of being called
			// inside this constructor.
			mThisStateAppeared = true;
			mController.post(new Runnable() {
				@Override
				public void run() {
					onAppear();
				}
			});
		}
	}

	/**
	 * Properties are stored under the fixed key "UIStateProperties" with this state as owner, and
	 * loadPropertiesTransient reads the same key back.
	 */
	public boolean savePropertiesTransient(Object properties) {
		return mController.saveDataTransient("UIStateProperties", this, properties);
	}

	public Object loadPropertiesTransient() {
		return mController.loadDataTransient("UIStateProperties", this);
	}

	/**
	 * The save and load helpers all pass this state as owner, so values are keyed by name together
	 * with the state; the return values come from the controller.
	 */
	public boolean saveDataTransient(String name, Object data) {
		return mController.saveDataTransient(name, this, data);
	}

	public Object loadDataTransient(String name) {
		return mController.loadDataTransient(name, this);
	}

	public boolean saveDataPersistent(String name, Object data) {
		return mController.saveDataPersistent(name, this, data);
	}

	public Object loadDataPersistent(String name) {
		return mController.loadDataPersistent(name, this);
	}

	public abstract String getName();

	public void activityOnPause() {}
	public void activityOnResume() {}
	public int getScreenOrientation() { return ActivityInfo.SCREEN_ORIENTATION_SENSOR; }

	/**
	 * Will be called when old state can be released and new state can be injected.
	 */
	protected abstract void releasePriorStateChange();

	/**
	 * Order matters: the subclass stops its own work first, then views are removed, and removeUI
	 * sets mCountDisappearAnimations, which decides below whether release runs now or later.
	 */
	public void dispatchRelease(View... viewsToExclude) {

		/*
		 * Ruf den Handler releasePriorStateChange auf, um etwas vor Beginn der Disappear-Animation zu Releasen. Dies 
		 * dient z.B. dem Stoppen von Threads, um potenzielle aktive GUI-Updates oder ItemsLoadings zu beenden.
		 */
		releasePriorStateChange();

		removeUI(viewsToExclude);

		/*
		 * Nachdem alle Views animiert die UI verlassen haben wird der onDisappear-Block getriggert
		 * Nach diesem kann via dispatchEventDisappearAnimationsHaveEnded() das Win-Release getriggert werden.
		 */
		if (mCountDisappearAnimations > 0) {
			// The deferred release runs in dispatchEventDisappearAnimationsHaveEnded. For example,
			// three visible views removed with animations on set the counter to 3, and release
			// waits for the third animation to end.
			mDispatchRelease = true;
		} else {
			mDispatchRelease = false;
			release();
			// With animations enabled but no visible view to animate, release still runs here,
			// while onDisappear is skipped and mThisStateDisappeared stays false.
			if(!mController.areStateSwitchAnimsEnabled()) {
				onDisappear();
				mThisStateDisappeared = true;
			}
		}
	}

	protected abstract void release();

	private Animation createAnimationAppear() {

		return createAnimationAppear(null);
	}

	protected void setGoingBackward(OnSwitchState onSwitch) {
		// The controller is set to reverse before the switch callback runs, so the animations
		// created during the switch slide in the mirrored direction. A SwitchingException is
		// printed and swallowed.
		mController.setGoingReverse();
		try {
			onSwitch.switchState();
		} catch (SwitchingException e) {
			e.printStackTrace();
		}
	}

	protected void setGoingForward(OnSwitchState onSwitch) {
		// Same as setGoingBackward, but with the controller set to forward direction.
		mController.setGoingForward();
		try {
			onSwitch.switchState();
		} catch (SwitchingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Call only for the current state!
	 * @return
	 */
	public boolean isAppearead() {
		return mThisStateAppeared;
	}

	/**
	 * Call only for the current state!
	 * @return
	 */
	public boolean isDisappeared() {
		return mThisStateDisappeared;
	}

	public void setLastStepDisappeared() {
		// If no appear animation is pending, onAppear runs immediately. Otherwise
		// dispatchEventAppearAnimationsHaveEnded fires it after the last one ends, now that this
		// flag is set.
		mLastStateDisappeared = true;
		if(mCountAppearAnimations == 0) {
			mThisStateAppeared = true;
			onAppear();
		}
	}

	/**
	 * Entfernt alle Views aus der View über removeViewsExceptAnimated(). Animiert diese und führt dann erst
	 * remmoveView aus, sofern der Zustand ohne Animationen auskam.
	 */
	private final void removeUI(final View... viewsToExclude) {
		// A varargs call with no arguments passes an empty array, not null, so every child is
		// removed. Only an explicit null skips removal entirely.
		if(viewsToExclude != null) {
			// The array is sized for the worst case, and iTmp counts the filled slots. For
			// example, 4 children with 1 excluded gives iTmp = 3.
			View[] viewsToRemove = new View[mController.getChildCount()];

			/*
			 * Suche in der Liste der Views alle View, die entfernt werden sollen.
			 */
			int iTmp = 0;
			// Children are collected in one pass and removed in a second, so removals cannot
			// disturb the indices read in this loop.
			for (int iItem = 0; iItem < viewsToRemove.length; ++iItem) {
				View vtr = mController.getChildAt(iItem);
				boolean isViewExcluded = false;

				/*
				 * Wenn die View nicht eine exluded View ist, dann füge sie zur vtr hinzu
				 */
				for(int jItem = 0; jItem < viewsToExclude.length; ++jItem) {
					// Views are matched by identity, not equals.
					if(vtr == viewsToExclude[jItem]) {
						isViewExcluded = true;
						break;
					}
				}
				if(isViewExcluded == false) viewsToRemove[iTmp++] = vtr;
			}

			/*
			 * Entferne dann alle View in VTR
			 */
			for(int iItem = 0; iItem < iTmp; ++iItem) {
				final View vtr = viewsToRemove[iItem];
				// Only visible views are animated and counted; the end runnable removes the view.
				// Hidden views, or any view when animations are off, are removed at once and not
				// counted.
				if(mController.areStateSwitchAnimsEnabled() && vtr.getVisibility() == View.VISIBLE) {
					vtr.startAnimation(createAnimationDisappear(new Runnable() {
						@Override
						public void run() {
							mController.removeView(vtr);
						}
					}));
					++mCountDisappearAnimations;
				} else {
					mController.removeView(vtr);
				}
			}

		}
	}

	protected final boolean isViewExcluded(View v) {
		// Returns true when v is currently one of the controller's children, compared by identity.
		boolean result = false;
		int count = mController.getChildCount();
		for(int i = 0; i < count; ++i) {
			if(mController.getChildAt(i) == v) {
				result = true;
				break;
			}
		}
		return result;
	}

	protected void onAppear() {
		// The default only logs. Subclasses override onAppear to start work once the state is
		// fully shown.
		Log.d(getClass(), "TIMED onAppear");
	}

	protected void onDisappear() {}

	private void dispatchEventDisappearAnimationsHaveEnded() {
		// Called once per ended disappear animation. Only the last one, and only when
		// dispatchRelease deferred release, runs onDisappear (unless it already ran), then
		// release, and then tells the controller through setStateDisappeared.
		--mCountDisappearAnimations;
		if(mCountDisappearAnimations <= 0 && mDispatchRelease) {
			if(!mThisStateDisappeared) {
				onDisappear();
			}
			if(mDispatchRelease) {
				release();
			}
			mController.setStateDisappeared();
		}
	}

	private void dispatchEventAppearAnimationsHaveEnded() {
		// This guard keeps the counter from going negative if an end callback arrives with nothing
		// counted.
		if(mCountAppearAnimations == 0) return;	// no appear animations pending

		--mCountAppearAnimations;
		// onAppear fires at most once, and only when all appear animations are done, the prior
		// state has disappeared and this state has not yet appeared. For example, two added views
		// give a counter of 2, and only the second end can fire it.
		if(mCountAppearAnimations <= 0 && mLastStateDisappeared && !mThisStateAppeared) {
			mThisStateAppeared = true;
			onAppear();
		}
	}

	private Animation createAnimationAppear(final Runnable runnOnAnimationEnd) {
		Animation result;
		if(mController.isGoingReverse()) {
			result = createAnimationAppearReverse(runnOnAnimationEnd);
		} else {
			// Forward appear slides from one controller-width right of place to 0. For example,
			// with a width of 1080 it moves from 1080 to 0.
			Animation appear = new TranslateAnimation(mController.getWidth(), 0, 0, 0);
			appear.setDuration(ANIMATION_DURATION);
			appear.setInterpolator(new DecelerateInterpolator());
			appear.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// With a runnable, the runnable and the counter update are posted together, so
					// the runnable runs before the counter changes. Without one, the counter
					// updates directly in the callback.
					if(runnOnAnimationEnd != null) {
						mController.post(new Runnable() {
							@Override
							public void run() {
								runnOnAnimationEnd.run();
								dispatchEventAppearAnimationsHaveEnded();
							}
						});
					} else {
						dispatchEventAppearAnimationsHaveEnded();
					}
				}
			});
			result = appear;
		}
		return result;
	}

	private Animation createAnimationAppearReverse(final Runnable runnOnAnimationEnd) {
		// The reverse appear starts one width to the left (-1080 to 0 for a width of 1080),
		// mirroring the forward appear.
		TranslateAnimation anim = new TranslateAnimation(-mController.getWidth(), 0, 0, 0);
		anim.setDuration(ANIMATION_DURATION);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(runnOnAnimationEnd != null) {
					mController.post(new Runnable() {
						@Override
						public void run() {
							runnOnAnimationEnd.run();
							dispatchEventAppearAnimationsHaveEnded();
						}
					});
				} else {
					dispatchEventAppearAnimationsHaveEnded();
				}
			}
		});
		return anim;
	}


	private Animation createAnimationDisappear(final Runnable runnOnAnimationEnd) {
		Animation result;
		if(mController.isGoingReverse()) {
			result = createAnimationDisappearReverse(runnOnAnimationEnd);
		} else {
			// Forward disappear moves the old view left off screen (0 to -1080), matching the new
			// view entering from the right.
			Animation disappear = new TranslateAnimation(0, -mController.getWidth(), 0, 0);
			disappear.setDuration(ANIMATION_DURATION);
			disappear.setInterpolator(new DecelerateInterpolator());
			disappear.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					if(runnOnAnimationEnd != null) {
						mController.post(new Runnable() {
							@Override
							public void run() {
								runnOnAnimationEnd.run();
								dispatchEventDisappearAnimationsHaveEnded();
							}
						});
					} else {
						dispatchEventDisappearAnimationsHaveEnded();
					}
				}
			});
			result = disappear;
		}
		return result;
	}

	private Animation createAnimationDisappearReverse(final Runnable runnOnAnimationEnd) {
		// Reverse disappear moves the old view right (0 to +1080), matching the reverse appear
		// entering from the left.
		TranslateAnimation anim = new TranslateAnimation(0, mController.getWidth(), 0, 0);
		anim.setDuration(ANIMATION_DURATION);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(runnOnAnimationEnd != null) {
					mController.post(new Runnable() {
						@Override
						public void run() {
							runnOnAnimationEnd.run();
							dispatchEventDisappearAnimationsHaveEnded();
						}
					});
				} else {
					dispatchEventDisappearAnimationsHaveEnded();
				}
			}
		});
		return anim;
	}

	protected final void addView(final View v, int index) {
		mController.addView(v, index);
		// Only a visible view gets an appear animation and is counted. Other views are added
		// silently and do not delay onAppear.
		if(mController.areStateSwitchAnimsEnabled() && v.getVisibility() == View.VISIBLE) {
			v.startAnimation(createAnimationAppear());
			++mCountAppearAnimations;
		}
	}

	protected final void addView(View v) {
		mController.addView(v);
		if(mController.areStateSwitchAnimsEnabled() && v.getVisibility() == View.VISIBLE) {
			v.startAnimation(createAnimationAppear());
			++mCountAppearAnimations;
		}
	}

	protected final void swapView(final View vOld, View vNew) {
		// The old view is removed only after its disappear animation ends (when animated), while
		// the new view slides in at the same time through addView.
		if(mController.areStateSwitchAnimsEnabled() && vOld.getVisibility() == View.VISIBLE) {
			vOld.startAnimation(createAnimationDisappear(new Runnable() {
				@Override
				public void run() {
					mController.removeView(vOld);
				}
			}));
			++mCountDisappearAnimations;
		} else {
			mController.removeView(vOld);
		}

		addView(vNew);
	}

	public final void disableAnimForNextStateSwitch() {
		mController.disableAnimForNextStateSwitch();
	}

	public boolean dispatchBackButtonClick() { return false; }

	public boolean dispatchMenuButtonClick() { return false; }

	public CustomClass getCustomization() {
		// The cast is unchecked because of erasure, so a customization of the wrong type fails
		// with ClassCastException where the caller uses the result, not here.
		return (CustomClass)mController.getCustomization();
	}

	public abstract void onLayout(boolean changed, int left, int top, int right, int bottom);

	public abstract void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

	public boolean areAnimationsRunning() {
		// Stays true from the first counted animation until both counters are back to zero.
		return mCountAppearAnimations > 0 || mCountDisappearAnimations > 0;
	}

	public String getRString(int resId, Object... replacements) {
		// Without replacements the resource string is returned unformatted, so a literal % stays
		// as is. With replacements, a string such as "%d items" with 3 gives "3 items".
		if(replacements == null || replacements.length == 0) {
			return mContext.getString(resId);
		} else {
			String temp = mContext.getString(resId);
			return String.format(temp, replacements);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		mOrientation = newConfig.orientation;
	}

	public boolean isOrientationPortrait() {
		return mOrientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public boolean isOrientationLandscape() {
		return mOrientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isOrientationSquare() {
		return mOrientation == Configuration.ORIENTATION_SQUARE;
	}
	
	protected void hideSystemNavigation() {
	}
	
	protected void finish() {
		// Finishes the controller's whole activity, not just this state.
		mController.getActivity().finish();
	}
}
