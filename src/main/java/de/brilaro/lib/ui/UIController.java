package de.brilaro.lib.ui;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.lib.app.WDYActivity;
import de.brilaro.lib.io.nfs.KString;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.PersistenceManager;
import de.brilaro.lib.io.nfs.SynchronousLocatedPersistenceView;
import de.brilaro.lib.ui.states.BasicUserInterfaceState;
import de.brilaro.lib.ui.states.SwitchingException;
import de.brilaro.lib.utils.Log;

import java.io.IOException;
import java.util.Stack;

/**
 * Base class of any Activity View.
 */
public abstract class UIController<CustomClass, CustomActivity extends WDYActivity<?, ?>> extends ViewGroup {
    protected CustomActivity mContext;
    private boolean mIsGoingReverse = false;
    private boolean mNoAnimForNextStateSwitch = false;
    private boolean mPreventAnimationsAfterScreenOrientationChange = true;
    private Stack<Class<? extends BasicUserInterfaceState<?, ?>>> mStackOfStates;
    private BasicUserInterfaceState<?, ?> mCurrentState;
    private PersistenceConnection mTransientConnection;
    private PersistenceConnection mPersistentConnection;
    private CustomClass mCustom;
    private ProgressDialog mProgressDialog;

    /**
     * Every derived class has to call this constructor with <b>super(context)</b> as fist command
     *
     * @param context the Activity that uses this UIController
     */
    public UIController(CustomActivity context, PersistenceConnection transientConnection,
                        PersistenceConnection persistentConnection) {
        this(context, transientConnection, persistentConnection, false);
    }

    /**
     * Every derived class has to call this constructor with <b>super(context)</b> as fist command
     *
     * @param context           the Activity that uses this UIController
     * @param doNotInitAsync    if <code>true</code>, it will run the {@link #init(WDYActivity)} method immediately
     *                          without post, otherwise the init method is posted to the message queue
     */
    public UIController(final CustomActivity context, PersistenceConnection transientConnection,
                        PersistenceConnection persistentConnection, boolean doNotInitAsync) {
        super(context);
        mContext = context;
        mTransientConnection = transientConnection;
        mPersistentConnection = persistentConnection;
        // Unchecked cast; a customization of another type fails only later, where the value is
        // used as CustomClass.
        mCustom = (CustomClass) context.getWDYApplication().getCustomization();
        mStackOfStates = new Stack<Class<? extends BasicUserInterfaceState<?, ?>>>();

        setFocusable(true);
        setFocusableInTouchMode(true);
        // init may open the first state; a SwitchingException is rethrown unchecked, so in the
        // posted case it surfaces on the UI thread.
        Runnable runInit = new Runnable() {
            @Override
            public void run() {
                try {
                    init(context);
                } catch (SwitchingException e) {
                    e.printStackTrace();
                    throw new IllegalStateException(e);
                }
            }
        };
        // When posted, init runs after the constructor returns, so subclass fields are already
        // set; the synchronous path runs it before subclass constructors finish.
        if (doNotInitAsync) {
            runInit.run();
        } else {
            post(runInit);
        }
    }

    /**
     * Writes the data into the transient store of the given state
     *
     * @return <code>true</code> if it was written
     */
    public boolean saveDataTransient(String name, BasicUserInterfaceState<?, ?> s, Object data) {
        SynchronousLocatedPersistenceView<Object> spv = getStoreTransient(s);

        if (spv != null) {
            try {
                // Each value is keyed by name inside the partition named after the state, so
                // states with equal names share one store.
                spv.write(new KString(name), data);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads the data from the transient store of the given state
     *
     * @return the data or <code>null</code>
     */
    public Object loadDataTransient(String name, BasicUserInterfaceState<?, ?> s) {
        SynchronousLocatedPersistenceView<Object> spv = getStoreTransient(s);

        if (spv != null) {
            try {
                // Returns null both for a missing entry and on an IO failure, so callers cannot
                // tell the two apart.
                return spv.read(new KString(name), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes the data into the persistent store of the given state
     *
     * @return <code>true</code> if it was written
     */
    public boolean saveDataPersistent(String name, BasicUserInterfaceState<?, ?> s, Object data) {
        SynchronousLocatedPersistenceView<Object> spv = getStorePersistent(s);

        if (spv != null) {
            try {
                spv.write(new KString(name), data);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads the data from the persistent store of the given state
     *
     * @return the data or <code>null</code>
     */
    public Object loadDataPersistent(String name, BasicUserInterfaceState<?, ?> s) {
        SynchronousLocatedPersistenceView<Object> spv = getStorePersistent(s);

        if (spv != null) {
            try {
                return spv.read(new KString(name), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Opens or creates a store for the given state
     *
     * @param s the state
     * @return the store or <code>null</code>
     */
    private SynchronousLocatedPersistenceView<Object> getStoreTransient(BasicUserInterfaceState<?, ?> s) {
        SynchronousLocatedPersistenceView<Object> spv = null;
        String partitionName = s.getName();
        try {
            // The partition is created on demand before opening a view, so the first save for a
            // state works without setup.
            if (!mTransientConnection.partitionExists(partitionName)) {
                // The create call sits in the same try as the open, so an IOException from either
                // yields a null store.
                mTransientConnection.partitionCreate(partitionName, null);
            }
            spv = PersistenceManager.getSerializableLocatedConnection(mTransientConnection, partitionName);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return spv;
    }

    /**
     * Opens or creates a store for the given state
     *
     * @param s the state
     * @return the store or <code>null</code>
     */
    private SynchronousLocatedPersistenceView<Object> getStorePersistent(BasicUserInterfaceState<?, ?> s) {
        SynchronousLocatedPersistenceView<Object> spv = null;
        String partitionName = s.getName();
        try {
            if (!mPersistentConnection.partitionExists(partitionName)) {
                mPersistentConnection.partitionCreate(partitionName, null);
            }
            spv = PersistenceManager.getSerializableLocatedConnection(mPersistentConnection, partitionName);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return spv;
    }

    /**
     * Shows or updates the progress dialog
     */
    public void progressDialogShow(String title, String message,
                                   boolean indeterminate, boolean cancelable) {
        // Reuses an open dialog rather than stacking a second one; only progressDialogDismiss
        // clears it.
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(message);
            mProgressDialog.setTitle(title);
            mProgressDialog.setIndeterminate(indeterminate);
            mProgressDialog.setCancelable(cancelable);
        } else {
            mProgressDialog = ProgressDialog.show(mContext, title,
                    message, indeterminate, cancelable);
        }
    }

    /**
     * Dismisses the progress dialog
     */
    public boolean progressDialogDismiss() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            return true;
        }
        return false;
    }

    /**
     * Updates the progress dialog message
     *
     * @param message the new text
     * @return <code>true</code> if it was set
     */
    public boolean progressDialogUpdateMessage(String message) {
        if (mProgressDialog == null) {
            return false;
        }
        mProgressDialog.setMessage(message);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCurrentState != null) {
            // The state is measured first, then the default ViewGroup measurement sets this view's
            // own size.
            mCurrentState.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mCurrentState != null) {
            mCurrentState.onLayout(changed, l, t, r, b);
        }
        // The no-animation flag lasts until the next layout pass, which consumes it.
        mNoAnimForNextStateSwitch = false;
    }

    /**
     * Returns true if an animation is currently running
     *
     * @return *
     */
    public boolean isSwitching() {
        // A switch counts as running until the current state has appeared and no animations run;
        // with no state there is never a switch.
        return !(mCurrentState == null || (!mCurrentState.areAnimationsRunning() && mCurrentState.isAppearead()));
    }

    /**********************************************************************************************
     * LOGGING
     *********************************************************************************************/

    /**
     * Writes the specific message to the console
     *
     * @param description the describing message to print
     * @return the logged message
     */
    public String logAction(String description) {
        String comment;
        if (mCurrentState == null) {
            comment = "###> In \"Nirvana\" " + description;
        } else {
            comment = "###> In \"" + mCurrentState.getName() + "\" " + description;
        }
        Log.w(getClass(), comment);
        return comment;
    }

    /**
     * Writes the specific message to the console
     *
     * @param description   the describing message to print
     * @param nextStateName name of the state to travel
     * @return the logged message
     */
    public String logActionAndNextState(String description, String nextStateName) {
        String comment;
        if (mCurrentState == null) {
            comment = "###> In \"Nirvana\" " + description + " and is going to \"" + nextStateName + "\"";
        } else {
            comment = "###> In \"" + mCurrentState.getName() + "\" " + description + " and is going to \"" + nextStateName + "\"";
        }
        Log.w(getClass(), comment);
        return comment;
    }

    /**
     * Switches to the given user interface state, unless a switch is currently in progress.
     * The requested screen orientation of the new state is applied, the current state is put
     * into the history and released.
     *
     * @param uis The user interface that is to be shown.
     * @param action    the name of the responsible action
     * @param viewsToExclude don't hide them. see  {@link #releaseCurrentState(View...)} for details
     */
    public void setCurrentUIS(BasicUserInterfaceState<?, ?> uis, String action, View... viewsToExclude) {
        // A request made during a running switch is dropped silently, not queued.
        if (isSwitching()) {
            return;
        }

        logActionAndNextState(action, uis.getName());

        /**
         * check if the uis requests another screen orientation
         */

        if (mContext.getRequestedOrientation() != uis.getScreenOrientation()) {
            if (mPreventAnimationsAfterScreenOrientationChange) {
                int currentRequestedOrientation = mContext.getRequestedOrientation();
                // Rotations 0 and 270 map to portrait and all others to undefined, so this
                // compares coarse orientation only.
                int currentOrientation = rotationToOrientation(mContext.getWindowManager().getDefaultDisplay().getRotation());

                mContext.setRequestedOrientation(uis.getScreenOrientation());

                // Read right after the request; if the rotation applies only later, the two
                // readings match and only the third condition can skip the animation.
                int newOrientation = rotationToOrientation(mContext.getWindowManager().getDefaultDisplay().getRotation());
                int newRequestedOrientation = uis.getScreenOrientation();

                // skip the switch animation if the orientation request leads to a change of the screen orientation
                if ((currentRequestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR && newRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR && currentOrientation != newOrientation)
                        || (newRequestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR && currentRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR && currentOrientation != newOrientation)
                        || (newRequestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR && newRequestedOrientation != currentRequestedOrientation && currentRequestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR)) {

                    disableAnimForNextStateSwitch();
                }

            }

        }


        if (mCurrentState != null) {
            // Only the class is kept in history, so going back needs a new instance of that state.
            mStackOfStates.add((Class<? extends BasicUserInterfaceState<?, ?>>) (Class<?>) mCurrentState.getClass());
            releaseCurrentState(viewsToExclude);
        } else {
            // The first state ever shown appears without an animation.
            disableAnimForNextStateSwitch(); //on initial historie
        }

        mCurrentState = uis;

        // Keeps focus on this view, which is focusable in touch mode, so it keeps receiving key
        // events such as back and menu.
        requestFocus();
    }

    private int rotationToOrientation(int rotation) {
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            return Configuration.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * Starts to release the current state by sending release events to the current state. You may keep some of the
     * state in a animation process alive by giving the view you want to exclude to this method.
     * This may be useful if you reuse such views in following instances, or if you already finished an animation
     * and want to keep the state of the animation in order to creep around flickering.
     *
     * @param viewsToExclude no release will be dispatched to these views (as basis and therefore recursive for every child).
     *                       Exclusion is not absolute, so beware of really repleasing them at some point (e.g. during Activity destroy)!
     *                       The animation will continue received though, so if using animations, make sure you will release
     *                       them properly at some point again.
     */
    protected void releaseCurrentState(View... viewsToExclude) {
        // Requires a current state; called only after a null check in setCurrentUIS.
        mCurrentState.dispatchRelease(viewsToExclude);
    }

    /**
     * Releases the current state.
     */
    public void destroy() {
        // Throws if no state was ever set.
        mCurrentState.dispatchRelease();
    }

    /**
     * Pops the class of the state that has been active last time from the history, if any.
     *
     * @return the class or <code>null</code>
     */
    public Class<? extends BasicUserInterfaceState<?, ?>> popStateFromHistory() {
        if (mStackOfStates.isEmpty()) {
            return null;
        }
        return mStackOfStates.pop();
    }

    /**
     * If called the current state-switch is effectively going reverse
     */
    public final void setGoingReverse() {
        // The direction flag persists until setGoingForward is called; switching states does not
        // reset it.
        mIsGoingReverse = true;
    }

    /**
     * If called the current state-switch is effectively going forward
     */
    public final void setGoingForward() {
        mIsGoingReverse = false;
    }


    /**
     * Returns true, if the current state switch is performed to a preceeding state
     *
     * @return *
     */
    public final boolean isGoingReverse() {
        return mIsGoingReverse;
    }

    public CustomClass getCustomization() {
        return mCustom;
    }

    public CustomActivity getActivity() {
        return mContext;
    }

    public final void disableAnimForNextStateSwitch() {
        mNoAnimForNextStateSwitch = true;
    }

    public final boolean areStateSwitchAnimsEnabled() {
        return !mNoAnimForNextStateSwitch;
    }

    /**
     * Dispatches the back button click to the current state
     */
    public boolean dispatchBackButtonClick() {
        if (mCurrentState == null) {
            return false;
        } else if (!mCurrentState.isAppearead()) {
            return true;
        } else {
            return mCurrentState.dispatchBackButtonClick();
        }
    }

    public boolean dispatchMenuButtonClick() {
        if (mCurrentState == null) {
            return false;
        } else if (!mCurrentState.isAppearead()) {
            return true; //eat events
        } else {
            return mCurrentState.dispatchMenuButtonClick();
        }
    }

    /**
     * Must be called by activity on corresponding event
     */
    public void activityOnPause() {
        if (mCurrentState != null) {
            mCurrentState.activityOnPause();
        }
    }

    public void activityOnResume() {
        if (mCurrentState != null) {
            mCurrentState.activityOnResume();
        }
    }

    protected abstract void init(CustomActivity context) throws SwitchingException;

    /**
     * Marks the last step of the current state as disappeared
     */
    public void setStateDisappeared() {
        if (mCurrentState != null) {
            mCurrentState.setLastStepDisappeared();
        }
    }

    /**
     * One shared Runnable, so repeated posts reuse the same object.
     */
    private Runnable mRunRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    /**
     * This schedules a request layout which is often helpful if changes have been made to the views
     */
    public void postRequestLayout() {
        this.post(mRunRequestLayout);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The state is notified before the default ViewGroup handling.
        if (mCurrentState != null) {
            mCurrentState.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }
}
