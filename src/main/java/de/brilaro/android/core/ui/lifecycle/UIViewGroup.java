/*
 * Hosts one current AbsUserInterfaceState at a time and passes it measure, layout, size,
 * configuration, key, menu and activity lifecycle events. setCurrentUIS switches states: it
 * ignores the request while a switch is still animating, applies the new state's requested screen
 * orientation, and updates a stack of earlier state classes according to the direction set by
 * setGoingForward or setGoingReverse. It then releases the outgoing state and reports the change
 * to the listener. A hidden frame child dims the screen and holds fragment dialogs made by
 * createFragmentDialog, and the back button closes the newest of them first. lockOrientation and
 * unlockOrientation freeze and restore the requested orientation.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.api.Devices;
import de.brilaro.android.core.fragment.IFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialogContent;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The context must be an Activity of type CustomActivity, because several methods cast
 * getContext() to it. Raw types are needed where getClass() of a state is pushed onto the history
 * stack and where state classes are passed to the listener.
 */
@SuppressWarnings("rawtypes")
class UIViewGroup<CustomActivity extends Activity> extends ViewGroup {
    /**
     * The outgoing state is kept after a switch, while its exit animations may still run, so that
     * isSwitching can see them. notifyCurrentStateLastStateDisappeared sets it back to null.
     */
    private AbsUserInterfaceState<?> mLastState;
    private AbsUserInterfaceState<?> mCurrentState;

    /**
     * Set by disableAnimForNextStateSwitch and reset at the end of every onLayout, so it only
     * affects a switch made before the next layout pass.
     */
    private boolean mNoAnimForNextStateSwitch = false;

    /* Fragment Dialogs */
    private List<IFragmentDialog> mFragmentDialogs =
            new ArrayList<IFragmentDialog>();

    /* History of states */
    private boolean mIsGoingReverse = false;
    /**
     * Forward switches push the outgoing state's class. Reverse switches pop entries until one is
     * assignable from the target state's class.
     */
    private Stack<Class<? extends AbsUserInterfaceState<?>>> mStackOfStates =
            new Stack<Class<? extends AbsUserInterfaceState<?>>>();

    /* Orienation */
    private int mUnlockedOrienation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    /**
     * Read once per instance. When true, getCurrentOrientation swaps landscape and reverse
     * landscape in its result.
     */
    private final boolean mScreenOrientation_SwapLandscape = Devices.Bug
            .INVERTED_DEVICEORIENTATION_LANDSCAPEMODE.isAffected();

    /* Layout of FragmentDialogs */
    private LayoutFrame mViewFragmentDialog;

    public UIViewGroup(final Context context, final AttributeSet attrs,
                       final int defStyle) {
        super(context, attrs, defStyle);

        // Focus is needed because setCurrentUIS calls requestFocus after each switch.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        // The dialog overlay is created hidden and added as a permanent child. removeView refuses
        // to remove it.
        mViewFragmentDialog = new LayoutFrame(getContext());
        mViewFragmentDialog.setGravity(Gravity.CENTER);
        // ARGB colour: black with alpha 0xAA, which dims the states drawn behind the dialogs.
        mViewFragmentDialog.setBackgroundColor(0xAA000000);
        mViewFragmentDialog.setVisibility(View.GONE);

        this.addView(mViewFragmentDialog);
    }

    public UIViewGroup(final Context context) {
        this(context, null, 0);
    }

    public UIViewGroup(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onLayout(final boolean changed, final int left,
                            final int top, final int right, final int bottom) {
        // The state lays out its own views. This group does not place them itself.
        if (mCurrentState != null) {
            mCurrentState.onLayout(changed, left, top, right, bottom);
        }

        // Clearing the flag here ends the effect of disableAnimForNextStateSwitch once a layout
        // pass has happened.
        mNoAnimForNextStateSwitch = false;

        // The overlay is laid out only while visible, and it gets the full bounds passed to this
        // group.
        if (mViewFragmentDialog.getVisibility() == View.VISIBLE) {
            mViewFragmentDialog.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        // The state measures first. super.onMeasure then sets this group's own size, and the
        // overlay is measured with the same specs only while visible.
        if (mCurrentState != null) {
            mCurrentState.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mViewFragmentDialog.getVisibility() == View.VISIBLE) {
            mViewFragmentDialog.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * True only while a state is current and the previous state is still animating, the current
     * state is animating, or the current state has not yet appeared. setCurrentUIS drops switches
     * and the key dispatchers swallow events while it holds.
     */
    public boolean isSwitching() {
        return mCurrentState != null &&
                ((mLastState != null && mLastState.areAnimationsRunning()) ||
                        mCurrentState.areAnimationsRunning() || !mCurrentState
                        .isAppearead());
    }

    /**
     * Uses the placeholder name Nirvana when no state is current, logs at warn level and returns
     * the text it built.
     */
    public String logAction(String actionDesc) {
        String strMsg = null;
        if (mCurrentState == null) {
            strMsg = "###> In \"Nirvana\" " + actionDesc;
        } else {
            strMsg = "###> In \"" + mCurrentState.getName() + "\" " + actionDesc;
        }
        Log.w(getClass(), strMsg);
        return strMsg;
    }

    /**
     * Same as logAction, with the target state's name appended.
     */
    public String logActionAndNextState(String actionDesc,
                                        String nextStateName) {
        String strMsg = null;
        if (mCurrentState == null) {
            strMsg =
                    "###> In \"Nirvana\" " + actionDesc + " and is going to " +
                            "\"" + nextStateName + "\"";
        } else {
            strMsg =
                    "###> In \"" + mCurrentState.getName() + "\" " + actionDesc +
                            " and is going to " + "\"" + nextStateName + "\"";
        }
        Log.w(getClass(), strMsg);
        return strMsg;
    }

    /**
     * Affects only the next switch, because onLayout clears the flag again.
     */
    public final void disableAnimForNextStateSwitch() {
        mNoAnimForNextStateSwitch = true;
    }

    public final boolean areStateSwitchAnimsEnabled() {
        return !mNoAnimForNextStateSwitch;
    }

    /**
     * Requests made while isSwitching is true are silently dropped, with no queueing and no log.
     */
    final void setCurrentUIS(final AbsUserInterfaceState<?> uis,
                             String actionName, View... viewsToExclude) {
        if (isSwitching()) {
            return;
        }

        logActionAndNextState(actionName, uis.getName());

        CustomActivity ctx = (CustomActivity) getContext();

        // When the new state asks for another orientation, it is applied here, and animations are
        // turned off if the screen is likely to rotate.
        if (ctx.getRequestedOrientation() != uis.getScreenOrientation()) {
            int currentRequestedOrientation = ctx.getRequestedOrientation();
            int currentOrientation =
                    rotationToOrientation(ctx.getWindowManager()
                            .getDefaultDisplay().getRotation());

            ctx.setRequestedOrientation(uis.getScreenOrientation());
            int newOrientation = rotationToOrientation(ctx.getWindowManager()
                    .getDefaultDisplay().getRotation());
            int newRequestedOrientation = uis.getScreenOrientation();
            // Three cases disable the animation. The first is going from a fixed orientation to
            // sensor while the display rotation read before and after differs. The second is going
            // from sensor to a fixed orientation while the rotation differs. The third is going
            // from one fixed orientation to a different fixed one, whatever the rotation. For
            // example, requested PORTRAIT followed by LANDSCAPE matches the third case.
            if ((currentRequestedOrientation !=
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR &&
                    newRequestedOrientation ==
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR &&
                    currentOrientation != newOrientation) ||
                    (newRequestedOrientation !=
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR &&
                            currentRequestedOrientation ==
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR
                            && currentOrientation != newOrientation) ||
                    (newRequestedOrientation !=
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR &&
                            newRequestedOrientation !=
                                    currentRequestedOrientation &&
                            currentRequestedOrientation !=
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    )
                    ) {
                disableAnimForNextStateSwitch();
            }
        }

        // With no current state, this is the first switch: there is no history to record and
        // nothing to release, and animation is always disabled.
        if (mCurrentState != null) {
            /* Verlauf setzen */
            if (isGoingForward()) {
                mStackOfStates.add((Class) mCurrentState.getClass());
            } else {
                // Popping continues until an entry matches the target's class or a superclass of
                // it, and the matching entry is removed too. If nothing matches, the whole history
                // is cleared.
                while (!mStackOfStates.isEmpty()) {
                    if (mStackOfStates.pop().isAssignableFrom(uis.getClass())) {
                        break;
                    }
                }
            }

            // Views in viewsToExclude are passed on to the outgoing state's release.
            releaseCurrentState(viewsToExclude);
        } else {
            disableAnimForNextStateSwitch();
        }

        // The old state stays in mLastState so that isSwitching keeps blocking until its
        // disappearance is reported.
        mLastState = mCurrentState;
        mCurrentState = uis;

        onSetState(mLastState == null ? null : mLastState.getClass(),
                mCurrentState.getClass());

        // Takes focus so that key events reach this group, and through it the new state.
        this.requestFocus();
    }


    /**
     * oldUIS is null for the first state. Nothing happens if no listener was set.
     */
    private void onSetState(
            Class<? extends AbsUserInterfaceState> oldUIS,
            Class<? extends AbsUserInterfaceState> newUIS) {
        if (mListener != null) {
            mListener.onSetState(oldUIS, newUIS);
        }
    }

    protected void releaseCurrentState(View... viewsToExclude) {
        if (mCurrentState != null) {
            mCurrentState.dispatchRelease(viewsToExclude);
        }
    }

    /**
     * Releases the current state without exclusions. mCurrentState itself is not cleared.
     */
    public void destroy() {
        if (mCurrentState != null) {
            mCurrentState.dispatchRelease();
        }
    }

    /**
     * Each call returns a new dialog bound to content, shown inside the shared overlay.
     * content.onCreate runs in the initializer before the default 300 ms fades are assigned, so
     * show or hide animations set from within onCreate are replaced by the defaults.
     */
    public IFragmentDialog createFragmentDialog(
            final IFragmentDialogContent content) {
        return new IFragmentDialog() {
            // The content view is created on the first show and removed again when a dismissal
            // completes.
            private View myDialog;
            private boolean mAdded;
            // Guards dismissNow against running twice while a dismissal is pending.
            private boolean mDismissing;

            /* Darf man die Dialoge schließen, in dem man außerhalb
             * des Inhaltes klickt? */
            private boolean mIsCancelOutside = false;

            /* Animationen */
            private boolean mAnimationsEnabled;
            // When null, show calls onBeforeShow at once instead of after the fade-in.
            private Animation mAnimShow;
            private Animation mAnimHide;
            // Called at the start of dismissNow, before the view is removed.
            private ListenerOnDismiss mListenerOnDismiss;

            {
                content.onCreate(this);

                /* Animationen einstellen */
                mAnimShow = new AlphaAnimation(0f, 1f);
                mAnimShow.setDuration(300);
                mAnimShow.setInterpolator(new DecelerateInterpolator());

                mAnimHide = new AlphaAnimation(1f, 0f);
                mAnimHide.setDuration(300);
                mAnimHide.setInterpolator(new DecelerateInterpolator());
            }

            @Override
            public void show() {
                // The overlay is raised and made visible on every call, even when the dialog is
                // already added.
                mViewFragmentDialog.bringToFront();
                mViewFragmentDialog.setVisibility(View.VISIBLE);

                final IFragmentDialog dialog = this;

                if (!mAdded) {
                    myDialog = content.createContentView(dialog);
                    // Registering the dialog lets dispatchBackButtonClick dismiss the newest
                    // dialog first, and runDismiss hide the overlay when the list is empty.
                    mFragmentDialogs.add(dialog);
                    mViewFragmentDialog.addView(myDialog);
                    // The click listener sits on the shared overlay, so each dialog added later
                    // replaces the one set before. Only the dialog added most recently decides
                    // whether a tap outside dismisses.
                    mViewFragmentDialog.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mIsCancelOutside) {
                                        dismiss();
                                    }
                                }
                            });

                    mAdded = true;

                    // onBeforeShow runs either immediately or when the fade-in ends. The fade
                    // animates the whole overlay, including any other open dialogs.
                    if (mAnimShow == null) {
                        content.onBeforeShow(dialog);
                    } else {

                        mAnimShow.setAnimationListener(
                                new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation) {
                                        content.onBeforeShow(dialog);
                                    }
                                });

                        mViewFragmentDialog.startAnimation(mAnimShow);
                    }
                }
            }

            @Override
            public void dismissNow() {
                if (mDismissing) {
                    return;
                }
                mDismissing = true;

                // The listener is told before anything is removed, in the same call.
                if (mListenerOnDismiss != null) {
                    mListenerOnDismiss.onDismiss(this);
                }

                final Handler handler = new Handler(Looper.getMainLooper());
                final IFragmentDialog dialog = this;

                // Completes the dismissal. It clears mAdded and mDismissing so that the same
                // dialog can be shown again.
                final Runnable runDismiss = new Runnable() {
                    @Override
                    public void run() {
                        mViewFragmentDialog.removeView(myDialog);
                        mAdded = false;
                        mDismissing = false;

                        content.onDestroy(dialog);
                        mFragmentDialogs.remove(dialog);
                        // The overlay is hidden only when no other dialogs remain in
                        // mFragmentDialogs.
                        if (mFragmentDialogs.isEmpty()) {
                            mViewFragmentDialog.setVisibility(View.GONE);
                        }

                        // Posting onAfterDismiss delays it until after the current message, so it
                        // runs after onDestroy and after the overlay may have been hidden.
                        handler.post(new Runnable() {
                            public void run() {
                                content.onAfterDismiss(dialog);
                            }
                        });
                    }
                };

                // The removal itself is always posted to the main looper, so the view is still
                // attached when dismissNow returns.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A non-null mAnimHide selects the animated path, but the animation
                        // started is a new 300 ms fade built here, applied to the whole overlay.
                        if (mAnimHide == null) {
                            runDismiss.run();
                        } else {
                            AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                            anim.setDuration(300);
                            anim.setInterpolator(new DecelerateInterpolator());
                            anim.setAnimationListener(
                                    new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            runDismiss.run();
                                        }
                                    });
                            mViewFragmentDialog.startAnimation(anim);
                        }
                    }
                });
            }

            @Override
            public void dismiss() {
                // Has the same effect as dismissNow.
                dismissNow();
            }

            @Override
            public Context getContext() {
                // Returns the host group's context, which is the activity.
                return UIViewGroup.this.getContext();
            }

            @Override
            public void setAnimationHide(Animation anim) {
                mAnimHide = anim;
            }

            @Override
            public void setAnimationShow(Animation anim) {
                mAnimShow = anim;
            }

            @Override
            public void setListenerOnDismiss(ListenerOnDismiss listener) {
                mListenerOnDismiss = listener;
            }

            @Override
            public boolean isCanceledOnTouchOutside() {
                return mIsCancelOutside;
            }

            @Override
            public void setCanceledOnTouchOutside(boolean cancel) {
                mIsCancelOutside = cancel;
            }
        };
    }

    /* ******************************************************************** */

    /**
     * Delegate: Events an den aktuellen State weiterreichen.
     */

    public boolean dispatchBackButtonClick() {
        // Returns false with no state, so the caller can handle the key itself. Returns true,
        // consuming the press, while switching or disabled.
        if (mCurrentState == null) {
            return false;
        }

        if (isSwitching() || !isEnabled()) {
            return true;
        }

        // The dialog added last is closed first. The state sees the back press only when no dialog
        // is open.
        if (mFragmentDialogs.size() > 0) {
            mFragmentDialogs.get(mFragmentDialogs.size() - 1).dismiss();

            return true;
        }

        return mCurrentState.dispatchBackButtonClick();
    }

    /**
     * Uses the same guards as the back button but does not check dialogs, so open dialogs do not
     * stop the state from receiving this key.
     */
    public boolean dispatchKeyUpTakePhotoClick() {
        if (mCurrentState == null) {
            return false;
        }

        if (isSwitching() || !isEnabled()) {
            return true;
        }

        return mCurrentState.dispatchKeyUpTakePhotoClick();
    }

    public boolean dispatchKeyDownTakePhotoClick() {
        if (mCurrentState == null) {
            return false;
        }

        if (isSwitching() || !isEnabled()) {
            return true;
        }

        return mCurrentState.dispatchKeyDownTakePhotoClick();
    }

    /**
     * Each of the volume key dispatchers follows the same pattern: false with no state, consumed
     * while switching or disabled, otherwise the state's result.
     */
    public boolean dispatchKeyUpVolumeDownClick() {
        if (mCurrentState == null) {
            return false;
        }

        if (isSwitching() || !isEnabled()) {
            return true;
        }

        return mCurrentState.dispatchKeyUpVolumeDownClick();
    }

    public boolean dispatchKeyDownVolumeDownClick() {
        if (mCurrentState == null) {
            return false;
        }

        if (isSwitching() || !isEnabled()) {
            return true;
        }

        return mCurrentState.dispatchKeyDownVolumeDownClick();
    }

    public boolean dispatchKeyUpVolumeUpClick() {
        if (mCurrentState == null) {
            return false;
        }

        if (isSwitching() || !isEnabled()) {
            return true;
        }

        return mCurrentState.dispatchKeyUpVolumeUpClick();
    }

    public boolean dispatchKeyDownVolumeUpClick() {
        if (mCurrentState == null) {
            return false;
        }

        if (isSwitching() || !isEnabled()) {
            return true;
        }

        return mCurrentState.dispatchKeyDownVolumeUpClick();
    }

    public boolean dispatchMenuButtonClick() {
        if (mCurrentState == null) {
            return false;
        }

        if (isSwitching() || !isEnabled()) {
            return true;
        }

        return mCurrentState.dispatchMenuButtonClick();
    }

    /**
     * Menu calls have no switching or enabled guard and reach the state even during a switch.
     */
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        if (mCurrentState == null) {
            return false;
        }

        return mCurrentState.onOptionsItemSelected(item);
    }

    public boolean dispatchContextItemSelected(MenuItem item) {
        if (mCurrentState == null) {
            return false;
        }

        return mCurrentState.onContextItemSelected(item);
    }

    public boolean dispatchCreateOptionsMenu(Menu menu) {
        if (mCurrentState == null) {
            return false;
        }

        return mCurrentState.onCreateOptionsMenu(menu);
    }

    /**
     * Forwarded only when a state is current, with no return value.
     */
    public void dispatchActivityPostCreate(Bundle savedInstanceState) {
        if (mCurrentState != null) {
            mCurrentState.activityOnPostCreate(savedInstanceState);
        }
    }

    public void dispatchOnCrash(
            Thread thread, Throwable throwable) {
        if (mCurrentState != null) {
            mCurrentState.onCrash(thread, throwable);
        }
    }

    public void activityOnPause() {
        if (mCurrentState != null) {
            mCurrentState.activityOnPause();
        }
    }

    /**
     * After resume, the current state's requested orientation is applied again. This replaces any
     * orientation set by lockOrientation.
     */
    public void activityOnResume() {
        if (mCurrentState != null) {
            mCurrentState.activityOnResume();
            ((Activity) getContext()).setRequestedOrientation(
                    mCurrentState.getScreenOrientation());
        }
    }

    /**
     * Clearing mLastState first means isSwitching no longer looks at the old state's animations
     * when the new state is notified.
     */
    void notifyCurrentStateLastStateDisappeared() {
        mLastState = null;
        if (mCurrentState != null) {
            mCurrentState.onLastStateDisappeared();
        }
    }

    /**
     * The state reacts before the default handling runs.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (mCurrentState != null) {
            mCurrentState.onConfigurationChanged(newConfig);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The state is told the new size before super.onSizeChanged.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        if (mCurrentState != null) {
            mCurrentState.onSizeChanged(width, height, oldWidth, oldHeight);
        }

        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    /* ******************************************************************** */
    /* GETTER / SETTER */
    public AbsUserInterfaceState<?> getCurrentUIS() {
        return mCurrentState;
    }

    public Class<? extends AbsUserInterfaceState<?>> getLastStateFromHistory() {
        // Returns the top of the history without removing it, or null when no forward switch has
        // been recorded.
        return mStackOfStates.isEmpty() ? null : mStackOfStates.lastElement();
    }

    /**
     * When API.isGingerbread() is true, each of the four rotations maps to its own orientation and
     * unknown values fall back to portrait. Otherwise rotations 0 and 180 give portrait, and 90
     * and 270 keep 0, the value of SCREEN_ORIENTATION_LANDSCAPE.
     */
    private int rotationToOrientation(int r) {
        int o = 0;
        if (API.isGingerbread()) {
            switch (r) {
                case Surface.ROTATION_0:
                default:
                    o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case Surface.ROTATION_90:
                    o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case Surface.ROTATION_180:
                    o =
                            ActivityInfo
                                    .SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;

                case Surface.ROTATION_270:
                    o =
                            ActivityInfo
                                    .SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        } else {
            if (r == Surface.ROTATION_0 || r == Surface.ROTATION_180) {
                o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        return o;
    }

    @Override
    public void removeView(View view) {
        // The dialog overlay cannot be removed through this method. Every other child is removed
        // as usual.
        if (view == mViewFragmentDialog) {
            return;
        }

        super.removeView(view);
    }

    /**
     * The direction stays in effect for every later switch until it is changed. setCurrentUIS
     * reads it to decide whether to push to or pop from the history.
     */
    public final void setGoingReverse() {
        mIsGoingReverse = true;
    }

    public final void setGoingForward() {
        mIsGoingReverse = false;
    }

    public final boolean isGoingReverse() {
        return mIsGoingReverse;
    }

    public final boolean isGoingForward() {
        return !mIsGoingReverse;
    }

    /**
     * True when rotation 0 is a portrait pose: portrait configuration at rotation 0 or 180, or
     * landscape configuration at 90 or 270. For example, a device held in landscape at rotation 0
     * gives false.
     */
    private boolean checkIfRotation0IsPortrait() {
        CustomActivity ctx = (CustomActivity) getContext();

        int rotation =
                ctx.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = getResources().getConfiguration().orientation;

        return (orientation == Configuration.ORIENTATION_PORTRAIT &&
                (rotation == Surface.ROTATION_0 ||
                        rotation == Surface.ROTATION_180)) ||
                (orientation == Configuration.ORIENTATION_LANDSCAPE &&
                        (rotation == Surface.ROTATION_90 ||
                                rotation == Surface.ROTATION_270));
    }

    /**
     * Turns the display rotation into an orientation constant for setRequestedOrientation. Devices
     * whose rotation 0 is landscape are first turned a quarter turn. For example, rotation 0
     * becomes 90, which maps to LANDSCAPE.
     */
    private int getCurrentOrientation() {
        CustomActivity ctx = (CustomActivity) getContext();

        int rotation =
                ctx.getWindowManager().getDefaultDisplay().getRotation();
        int rotation_result = 0;
        if (checkIfRotation0IsPortrait()) {
            rotation_result = rotationToOrientation(rotation);
        } else {
            /* Koordinatensystem um 90 drehen und normale Interpretation
             * durchführen. */
            rotation = shiftRotation(rotation);
            rotation_result = rotationToOrientation(rotation);
        }

        // On affected devices, landscape and reverse landscape are exchanged. Portrait results are
        // left unchanged.
        if (mScreenOrientation_SwapLandscape) {
            if (rotation_result ==
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                rotation_result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (rotation_result ==
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                rotation_result =
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }
        return rotation_result;

    }

    /**
     * Adds a quarter turn, so 270 wraps around to 0. Unknown values give 0, which is ROTATION_0.
     */
    private int shiftRotation(int rotation) {
        int r = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                r = Surface.ROTATION_90;
                break;

            case Surface.ROTATION_90:
                r = Surface.ROTATION_180;
                break;

            case Surface.ROTATION_180:
                r = Surface.ROTATION_270;
                break;

            case Surface.ROTATION_270:
                r = Surface.ROTATION_0;
                break;
        }
        return r;
    }

    /**
     * Saves the orientation requested so far, then requests the orientation the screen has now. If
     * it is called twice without unlocking, the saved value is the locked one, so
     * unlockOrientation would keep the lock.
     */
    public void lockOrientation() {
        CustomActivity ctx = (CustomActivity) getContext();

        mUnlockedOrienation = ctx.getRequestedOrientation();
        int orientation = getCurrentOrientation();
        ctx.setRequestedOrientation(orientation);
    }

    /**
     * Restores the saved request. If lockOrientation was never called, this is
     * SCREEN_ORIENTATION_SENSOR.
     */
    public void unlockOrientation() {
        CustomActivity ctx = (CustomActivity) getContext();
        ctx.setRequestedOrientation(mUnlockedOrienation);
    }

    /* ******************************************************************** */

    /**
     * Kapseln des Touch-Events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, touches are reported as not handled and are not passed to the state's
        // views either.
        if (!isEnabled()) {
            return false;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }

        return super.dispatchTouchEvent(ev);
    }

    /* ******************************************************************** */
    private UIViewGroupListener mListener;

    /**
     * Only one listener is held, and setting a new one replaces the old one.
     */
    void setListener(UIViewGroupListener listener) {
        this.mListener = listener;
    }

    /**
     * Called by onSetState after each accepted switch, with the class of the old state (null for
     * the first state) and the class of the new one.
     */
    interface UIViewGroupListener {

        public void onSetState(
                Class<? extends AbsUserInterfaceState> oldState,
                Class<? extends AbsUserInterfaceState> newState);
    }

    /* ******************************************************************** */

    final void setGoingBackward(AbsUserInterfaceState.OnSwitchState onSwitch) {
        // Needs a current state, because mCurrentState is used without a null check.
        mCurrentState.setGoingBackward(onSwitch);
    }

    final void setGoingForward(AbsUserInterfaceState.OnSwitchState onSwitch) {
        // For the very first state there is nothing to animate away from. The new state is created
        // directly and registers itself with the controller.
        if (mCurrentState == null) {
            try {
                AbsUserInterfaceState newState = onSwitch.switchState();
                newState.registerAtUIController();
            } catch (SwitchingException e) {
                // A SwitchingException here is turned into an unchecked IllegalStateException.
                throw new IllegalStateException("This should never happen, " +
                        "coz it is the first state!");
            }
        } else {
            mCurrentState.setGoingForward(onSwitch);
        }
    }

}
