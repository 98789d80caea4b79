package de.brilaro.athentech.perfectlyclear.socialnetworks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

/**
 * A Switch that signs in to or out of Twitter when clicked; it shows whether a session is open.
 */
public class SNTwitterLoginButton extends Switch {

	private SNTwitter mTwitter;

	public SNTwitterLoginButton(Context context) {
		super(context);
	}

	public SNTwitterLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The click listener is set here, so the button does nothing on click until init has run. The
	 * initial state mirrors the current session.
	 */
	public void init(SNTwitter twitter) {
		mTwitter = twitter;
		setChecked(mTwitter.isLoggedIn());
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Signing out takes effect at once, with no confirmation.
				if (mTwitter.isLoggedIn()) {
					mTwitter.logout();
					// The Switch has already toggled itself before onClick runs, so every path
					// sets the checked state explicitly.
					setChecked(false);
					return;
				}
				// stays off until the sign-in has succeeded
				setChecked(false);
				// On error the switch stays off and the message is shown as a toast; a canceled
				// sign-in leaves it off silently.
				mTwitter.loginIfNeeded(new SocialNetwork.RequestListener() {
					public void onSuccessful() {
						setChecked(true);
					}

					public void onError(String message) {
						Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
					}

					public void onCanceled() {
					}
				});
			}
		});
	}
}
