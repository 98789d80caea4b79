package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

/**
 * A Switch that, when clicked, will log in/log out of a user session.
 * Example: {@code
 * LoginButtonSwitch loginButtonSwitch = (LoginButtonSwitch) findViewById(R.id.login);
 * loginButtonSwitch.init(this, activityCode, facebook, textSignIn, textSignOut);
 * }
 * <p>On {@code init()} the switch reflects whether the session is currently valid.
 * When the switch is clicked when no valid session is present, {@code authorize()} is
 * called on the Facebook object with the permissions passed in
 * via init(). When the switch is clicked when a valid session is present, the session
 * is logged out and the stored session information is cleared.</p>
 * @see {@link LoginButton}
 */
public class LoginButtonSwitch extends Switch {

    private Activity mActivity;
    private Facebook mFb;
    private int     mActivityCode;
    private String[] mPermissions;
    private SessionListener mSessionListener = new SessionListener();
    private Handler mHandler;
    private String mTextSignIn;
    private String mTextSignOut;

    /**
     * Creates the LoginButtonSwitch instance.
     */
    public LoginButtonSwitch(Context context) {
        super(context);
    }

    /**
     * Creates the LoginButtonSwitch instance.
     */
    public LoginButtonSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the LoginButtonSwitch instance.
     */
    public LoginButtonSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the underlying authorization object for this switch, and associates the Activity with this object,
     * requesting no permissions.
     * @param activity The activity which is presently displaying the switch, used when authorizing
     * @param activityCode Passed as activityCode into Facebook.authorize()
     * @param fb The object underlying the switch, defining its state and what it calls to log in and out
     * @param textSignIn Sign-in text
     * @param textSignOut Sign-out text
     */
    public void init(Activity activity, int activityCode, Facebook fb, String textSignIn, String textSignOut) {
        init(activity, activityCode, fb, new String[0], textSignIn, textSignOut); 
        
    }

    /**
     * Sets the underlying authorization object for this switch, and associates the Activity with this object.
     * The checked state of the switch reflects whether the session is currently valid.
     * @param activity The activity which is presently displaying the switch, used when authorizing
     * @param activityCode Passed as activityCode into Facebook.authorize()
     * @param fb The object underlying the switch, defining its state and what it calls to log in and out
     * @param permissions permissions passed into Facebook.authorize()
     * @param textSignIn Sign-in text
     * @param textSignOut Sign-out text
     */
    public void init(Activity activity, int activityCode, Facebook fb, String[] permissions, String textSignIn, String textSignOut) {
        mActivity = activity;
        mActivityCode = activityCode;
        mFb = fb;
        mPermissions = permissions;
        mHandler = new Handler();
        mTextSignIn = textSignIn;
        mTextSignOut = textSignOut; 
        // Registration here is paired with removal in onDetachedFromWindow; calling init twice
        // registers the same listener twice.
        SessionEvents.addAuthListener(mSessionListener);
        SessionEvents.addLogoutListener(mSessionListener);
        
        // The initial checked state mirrors the session at init time; later changes arrive through
        // the session listeners registered above.
        setChecked(mFb.isSessionValid());
        setOnClickListener(new ButtonOnClickListener());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters so the static event lists stop calling back into a detached view.
        SessionEvents.removeAuthListener(mSessionListener);
        SessionEvents.removeLogoutListener(mSessionListener);
        
        super.onDetachedFromWindow();
    }

    /*
     * Private callback for when the authorization dialog returns.
     */
    private final class LoginDialogListener implements Facebook.DialogListener {

        @Override
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
        }

        @Override
        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        @Override
        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        @Override
        public void onCancel() {
            SessionEvents.onLoginError("Action Canceled");
        }
    }

    private final class ButtonOnClickListener implements OnClickListener {
        @Override
        public void onClick(View arg0) {
            // Clicking a Switch toggles it before this runs, so each branch forces the checked
            // state back to what the session says until the async result arrives.
            if (mFb.isSessionValid()) {

                // keep the switch on until the logout has finished
                setChecked(true); 

                SessionEvents.onLogoutBegin();
                
                // Logout runs on a background thread; the result comes back through
                // LogoutRequestListener.
                AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
                asyncRunner.logout(getContext(), new LogoutRequestListener());
            } else {
                // Stays off until authorization succeeds; onAuthSucceed then turns it on.
                setChecked(false);
                // Success and every failure, including cancel, are funneled into SessionEvents so
                // all registered listeners see them.
                mFb.authorize(mActivity, mPermissions, mActivityCode,new LoginDialogListener());
            }
        }
    }

    /**
     * Only onComplete is overridden; error callbacks fall through to BaseRequestListener, so
     * onLogoutFinish is not fired and the switch stays on.
     */
    private class LogoutRequestListener extends BaseRequestListener {
        @Override
        public void onComplete(String response, final Object state) {
            // callback should be run in the original thread, 
            // not the background thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SessionEvents.onLogoutFinish();
                }
            });
        }
    }
    
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

        @Override
        public void onAuthSucceed() {
            // Persists the new session before the switch shows it as logged in.
            SessionStore.save(mFb, getContext());
            setChecked(true);
            
        }

        /**
         * Failure needs no action because the click handler already set the switch off.
         */
        @Override
        public void onAuthFail(String error) {
        }

        @Override
        public void onLogoutBegin() {
        }
        
        @Override
        public void onLogoutFinish() {
            // Clears stored session data so a later init sees no valid session.
            SessionStore.clear(getContext());
            setChecked(false);
        }
    }
}
