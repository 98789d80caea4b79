/*
 * Lets one activity drive its screen states through a single UIViewGroup made in the constructor.
 * Apart from the activity and that group the controller keeps no state, and every method after the
 * getters passes its call on to the group. States reach the group's switching methods through the
 * package-private getViewGroup. post and postDelayed queue work on the group's message queue,
 * which AbsUserInterfaceState uses to run onAppear and the end of its animations after the current
 * callback.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * Drives the user interface states of one activity. The states show their views in the content
 * view, which the activity shows; the activity's key, menu and lifecycle events go to the current
 * state.
 */
public class UIController<CustomActivity extends Activity> {
    /**
     * The activity; getContext and getActivity both return this same object.
     */
    protected final CustomActivity mContext;
    private final UIViewGroup<CustomActivity> mContentView;

    public UIController(CustomActivity context) {
        mContext = context;
        // The group is made once per controller and lives as long as it; destroy and the
        // activity's pause and resume are passed on to it.
        mContentView = new UIViewGroup<CustomActivity>(context);
    }

    public CustomActivity getContext() {
        return mContext;
    }

    public CustomActivity getActivity() {
        return mContext;
    }

    /**
     * The view that holds the views of the current state; the activity shows it.
     */
    public ViewGroup getContentView() {
        // This is the same object as getViewGroup returns, typed as a plain ViewGroup for the
        // activity.
        return mContentView;
    }

    /**
     * Package-private, so only classes of this package, such as the states, see it as a
     * UIViewGroup with its switching methods.
     */
    UIViewGroup<CustomActivity> getViewGroup() {
        return mContentView;
    }

    public boolean post(Runnable runnable) {
        // View.post runs the runnable later on the view's UI thread and returns false if it could
        // not be queued.
        return mContentView.post(runnable);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return mContentView.postDelayed(runnable, delayMillis);
    }

    public boolean isSwitching() {
        // True while the group is in a state switch; the AbsUserInterfaceState constructor and
        // registerAtUIController then throw SwitchingException.
        return mContentView.isSwitching();
    }

    public AbsUserInterfaceState<?> getCurrentUIS() {
        return mContentView.getCurrentUIS();
    }

    /**
     * Switches forward to the state that onSwitch creates; with no state shown yet, that state
     * becomes the first one.
     */
    public void setGoingForward(AbsUserInterfaceState.OnSwitchState onSwitch) {
        mContentView.setGoingForward(onSwitch);
    }

    public void setGoingBackward(AbsUserInterfaceState.OnSwitchState onSwitch) {
        mContentView.setGoingBackward(onSwitch);
    }

    public String logActionAndNextState(String actionDesc, String nextStateName) {
        return mContentView.logActionAndNextState(actionDesc, nextStateName);
    }

    public final void disableAnimForNextStateSwitch() {
        // States read the group's setting back through areStateSwitchAnimsEnabled when they add
        // and remove views, to decide whether those views slide.
        mContentView.disableAnimForNextStateSwitch();
    }

    public final boolean areStateSwitchAnimsEnabled() {
        return mContentView.areStateSwitchAnimsEnabled();
    }

    public final boolean isGoingReverse() {
        // createAnimation uses this to choose the slide direction: in reverse the offset is the
        // negative view width.
        return mContentView.isGoingReverse();
    }

    public void destroy() {
        mContentView.destroy();
    }

    public void activityOnPause() {
        mContentView.activityOnPause();
    }

    public void activityOnResume() {
        mContentView.activityOnResume();
    }

    public void onCrash(Thread thread, Throwable throwable) {
        mContentView.dispatchOnCrash(thread, throwable);
    }

    public boolean dispatchBackButtonClick() {
        return mContentView.dispatchBackButtonClick();
    }

    public boolean dispatchMenuButtonClick() {
        return mContentView.dispatchMenuButtonClick();
    }

    public boolean dispatchKeyDownTakePhotoClick() {
        return mContentView.dispatchKeyDownTakePhotoClick();
    }

    public boolean dispatchKeyUpTakePhotoClick() {
        return mContentView.dispatchKeyUpTakePhotoClick();
    }

    public boolean dispatchKeyDownVolumeUpClick() {
        return mContentView.dispatchKeyDownVolumeUpClick();
    }

    public boolean dispatchKeyUpVolumeUpClick() {
        return mContentView.dispatchKeyUpVolumeUpClick();
    }

    public boolean dispatchKeyDownVolumeDownClick() {
        return mContentView.dispatchKeyDownVolumeDownClick();
    }

    public boolean dispatchKeyUpVolumeDownClick() {
        return mContentView.dispatchKeyUpVolumeDownClick();
    }

    public boolean dispatchCreateOptionsMenu(Menu menu) {
        return mContentView.dispatchCreateOptionsMenu(menu);
    }

    public boolean dispatchOptionsItemSelected(MenuItem item) {
        return mContentView.dispatchOptionsItemSelected(item);
    }

    public void dispatchActivityPostCreate(Bundle savedInstanceState) {
        mContentView.dispatchActivityPostCreate(savedInstanceState);
    }
}
