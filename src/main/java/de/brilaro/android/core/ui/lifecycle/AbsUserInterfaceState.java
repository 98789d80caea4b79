package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for one screen state. A state is built first and then registered at its UIController: the
 * views it adds while built wait until then, so that the old state's release removes only its own
 * views. Running appear and disappear animations are counted; onAppear runs once both its own
 * appear animations and the old state's disappear animations have ended.
 */
public abstract class AbsUserInterfaceState<Controller extends UIController<?>> {

    public static interface OnSwitchState {
        public AbsUserInterfaceState switchState() throws SwitchingException;
    }

    /**
     * This is in milliseconds and is used for both the appear and the disappear slide.
     */
    public static final int ANIMATION_DURATION = 750;

    protected Context mContext;
    protected Controller mController;

    private final String mActionName;
    private final View[] mViewsToExclude;
    private List<View> mViewsToAdd = new ArrayList<View>();

    private int mCountAppearAnimations = 0;
    private int mCountDisappearAnimations = 0;
    private boolean mLastStateDisappeared = false;
    private boolean mThisStateAppeared = false;
    private boolean mThisStateDisappeared = false;
    private boolean mDispatchRelease = false;

    /**
     * @param actionName     the action that leads to this state, for the log
     * @param viewsToExclude views of the old state that stay shown in this one
     */
    public AbsUserInterfaceState(Controller controller, String actionName, View... viewsToExclude)
            throws SwitchingException {
        // Only one state switch may run at a time.
        if (controller.isSwitching()) {
            throw new SwitchingException();
        }
        mController = controller;
        mContext = controller.getContext();
        mActionName = actionName;
        mViewsToExclude = viewsToExclude;
    }

    private UIViewGroup<?> getViewGroup() {
        return mController.getViewGroup();
    }

    /**
     * Makes this the current state: the old state is released, the views added so far are shown.
     * Without switch animations the state appears at once.
     */
    final void registerAtUIController() throws SwitchingException {
        // This is checked again because a switch may have started after this state was built.
        if (mController.isSwitching()) {
            throw new SwitchingException();
        }
        // This must come before the queued views are added. Otherwise the old state's release
        // would remove this state's views as well.
        getViewGroup().setCurrentUIS(this, mActionName, mViewsToExclude);

        List<View> views = mViewsToAdd;
        // This is cleared before the loop so that addView shows each view instead of queueing it
        // again. From now on addView shows views at once.
        mViewsToAdd = null;
        for (View v : views) {
            addView(v);
        }

        // Without animations the state counts as appeared at once, so the end of the old state's
        // release cannot run onAppear a second time. onAppear is posted, so it runs after this
        // call returns.
        if (!mController.areStateSwitchAnimsEnabled()) {
            mThisStateAppeared = true;
            mController.post(new Runnable() {
                @Override
                public void run() {
                    onAppear();
                }
            });
        }
    }

    public abstract String getName();

    /**
     * By default the sensor decides the orientation. States override this to fix it.
     */
    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    /**
     * Called on the current state before it is left. Returns true if it runs switchState itself
     * once it is ready, false to have the switch done at once.
     */
    protected abstract boolean releasePriorStateChange(Runnable switchState);

    protected abstract void release();

    protected void setGoingForward(OnSwitchState onSwitch) {
        getViewGroup().setGoingForward();
        switchTo(onSwitch);
    }

    protected void setGoingBackward(OnSwitchState onSwitch) {
        getViewGroup().setGoingReverse();
        switchTo(onSwitch);
    }

    private void switchTo(final OnSwitchState onSwitch) {
        Runnable switchState = new Runnable() {
            @Override
            public void run() {
                try {
                    // Building the new state and registering it can both throw SwitchingException.
                    // Either way the exception is only logged and the switch does not happen.
                    onSwitch.switchState().registerAtUIController();
                } catch (SwitchingException e) {
                    Log.w(AbsUserInterfaceState.this.getClass(), e.getMessage());
                }
            }
        };
        // With true, the current state must call switchState.run itself later. If it never does,
        // no switch takes place.
        if (!releasePriorStateChange(switchState)) {
            switchState.run();
        }
    }

    /**
     * Called on the outgoing state. It removes every child except viewsToExclude and runs release
     * now, or after the last disappear animation if any are running.
     */
    public void dispatchRelease(View... viewsToExclude) {
        // The children are copied first, because each removeView shifts the indices of the ones
        // after it.
        View[] children = new View[getViewGroup().getChildCount()];
        for (int i = 0; i < children.length; ++i) {
            children[i] = getViewGroup().getChildAt(i);
        }
        for (final View v : children) {
            if (isExcluded(v, viewsToExclude)) {
                continue;
            }
            // Only visible views slide out, and each one raises the count. Its end callback
            // removes the view and counts down. Hidden views go at once.
            if (mController.areStateSwitchAnimsEnabled() && v.getVisibility() == View.VISIBLE) {
                ++mCountDisappearAnimations;
                v.startAnimation(createAnimation(false, new Runnable() {
                    @Override
                    public void run() {
                        getViewGroup().removeView(v);
                        dispatchEventDisappearAnimationsHaveEnded();
                    }
                }));
            } else {
                getViewGroup().removeView(v);
            }
        }

        // While animations run, release waits for the last one to end.
        if (mCountDisappearAnimations > 0) {
            mDispatchRelease = true;
        } else {
            // Here release runs before onDisappear. After animations the order is the other way
            // round.
            release();
            onDisappear();
            mThisStateDisappeared = true;
            notifyDisappeared();
        }
    }

    private static boolean isExcluded(View v, View[] viewsToExclude) {
        for (View e : viewsToExclude) {
            if (e == v) {
                return true;
            }
        }
        return false;
    }

    private void dispatchEventDisappearAnimationsHaveEnded() {
        // Nothing happens until the last disappear animation has ended.
        if (--mCountDisappearAnimations > 0) {
            return;
        }
        // This guard makes onDisappear run at most once for this state.
        if (!mThisStateDisappeared) {
            mThisStateDisappeared = true;
            onDisappear();
        }
        if (mDispatchRelease) {
            mDispatchRelease = false;
            release();
        }
        // notifyDisappeared is reached on both paths: at once in dispatchRelease, or here after
        // the animations.
        notifyDisappeared();
    }

    /**
     * Tells the state that follows this one that it has gone; posted, as the release runs before
     * the new state is current.
     */
    private void notifyDisappeared() {
        final UIViewGroup<?> group = getViewGroup();
        group.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is notified while this state is still the current one.
                if (group.getCurrentUIS() != AbsUserInterfaceState.this) {
                    group.notifyCurrentStateLastStateDisappeared();
                }
            }
        });
    }

    /**
     * Called on the current state when the old state has gone; if no appear animations are
     * pending, onAppear runs now, otherwise the last animation to end runs it.
     */
    public void onLastStateDisappeared() {
        mLastStateDisappeared = true;
        // If appear animations are still running, the last one to end runs onAppear instead.
        if (mCountAppearAnimations == 0 && !mThisStateAppeared) {
            mThisStateAppeared = true;
            onAppear();
        }
    }

    private void dispatchEventAppearAnimationsHaveEnded() {
        // mLastStateDisappeared makes onAppear wait for the old state as well. mThisStateAppeared
        // keeps it from running twice.
        if (--mCountAppearAnimations <= 0 && mLastStateDisappeared && !mThisStateAppeared) {
            mThisStateAppeared = true;
            onAppear();
        }
    }

    /**
     * Going forward, views come in from the right and leave to the left; going back the other way.
     */
    private Animation createAnimation(boolean appear, final Runnable runOnAnimationEnd) {
        // Example with width 480 going forward: side is 480, so a view appears from x 480 to 0 and
        // leaves from 0 to -480. Going reverse, side is -480: views appear from -480 to 0 and
        // leave from 0 to 480.
        int width = getViewGroup().getWidth();
        int side = mController.isGoingReverse() ? -width : width;
        Animation anim = appear ? new TranslateAnimation(side, 0, 0, 0) : new TranslateAnimation(0, -side, 0, 0);
        anim.setDuration(ANIMATION_DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted, so that a view is not removed inside the animation callback.
                mController.post(runOnAnimationEnd);
            }
        });
        return anim;
    }

    /**
     * Shows the view in the controller's content view, sliding in if switch animations are on. A
     * view added before the state is registered is shown on registration.
     */
    protected final void addView(View v) {
        // Until registerAtUIController, views are only queued.
        if (mViewsToAdd != null) {
            mViewsToAdd.add(v);
            return;
        }
        getViewGroup().addView(v);
        // Only visible views slide in and count. A view added hidden does not hold back onAppear.
        if (mController.areStateSwitchAnimsEnabled() && v.getVisibility() == View.VISIBLE) {
            ++mCountAppearAnimations;
            v.startAnimation(createAnimation(true, new Runnable() {
                @Override
                public void run() {
                    dispatchEventAppearAnimationsHaveEnded();
                }
            }));
        }
    }

    public boolean isAppearead() {
        return mThisStateAppeared;
    }

    /**
     * This is true while any counted slide of this state has not yet ended.
     */
    public boolean areAnimationsRunning() {
        return mCountAppearAnimations > 0 || mCountDisappearAnimations > 0;
    }

    public final void disableAnimForNextStateSwitch() {
        mController.disableAnimForNextStateSwitch();
    }

    protected void onAppear() {
    }

    protected void onDisappear() {
    }

    public abstract void onLayout(boolean changed, int left, int top, int right, int bottom);

    public abstract void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void activityOnPause() {
    }

    public void activityOnResume() {
    }

    public void activityOnPostCreate(Bundle savedInstanceState) {
    }

    public void onCrash(Thread thread, Throwable throwable) {
    }

    public boolean dispatchBackButtonClick() {
        return false;
    }

    public boolean dispatchMenuButtonClick() {
        return false;
    }

    public boolean dispatchKeyDownTakePhotoClick() {
        return false;
    }

    public boolean dispatchKeyUpTakePhotoClick() {
        return false;
    }

    public boolean dispatchKeyDownVolumeUpClick() {
        return false;
    }

    public boolean dispatchKeyUpVolumeUpClick() {
        return false;
    }

    public boolean dispatchKeyDownVolumeDownClick() {
        return false;
    }

    public boolean dispatchKeyUpVolumeDownClick() {
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    public String getRString(int resId, Object... replacements) {
        // Without arguments the string is not formatted, so a stray '%' in it cannot throw.
        if (replacements == null || replacements.length == 0) {
            return mContext.getString(resId);
        }
        return String.format(mContext.getString(resId), replacements);
    }

    protected void finish() {
        mController.getActivity().finish();
    }
}
