/*
 * Wraps one Facebook SDK session for the app. loginIfNeeded signs in with the publish permission
 * unless the session is already valid, and postImage uploads a local image file with a caption to
 * the user's photos. Each result goes to a RequestListener. The upload's callbacks arrive from the
 * SDK's async runner and are posted to mHandler before reaching the listener.
 */
package de.brilaro.athentech.perfectlyclear.socialnetworks;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.LoginButton;
import com.facebook.android.SessionEvents;

import de.brilaro.athentech.perfectlyclear.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Facebook: sign-in through the Facebook SDK and photo upload to the user's album.
 */
public class SNFacebook extends SocialNetwork {

	/**
	 * Shared by the login button and authorize, so both sign-in paths use the same activity-result
	 * code.
	 */
	public static final int REQUEST_CODE_LOGIN = 32665;
	private static final String[] PERMISSIONS = new String[] { "publish_stream" };

	/**
	 * One session is shared by the button, the login and the upload.
	 */
	private final Facebook mFacebook = new Facebook();

	public SNFacebook(Activity activity) {
		super(activity);
	}

	public void initLoginButton(LoginButton btn) {
		String name = mActivity.getString(R.string.athentech_view_export_facebook);
		btn.init(mActivity, REQUEST_CODE_LOGIN, mFacebook, PERMISSIONS, name, name);
	}

	@Override
	public void loginIfNeeded(final RequestListener l) {
		if (mFacebook.isSessionValid()) {
			// Called at once, on the caller's thread, with no dialog shown.
			l.onSuccessful();
			return;
		}
		mFacebook.authorize(mActivity, PERMISSIONS, REQUEST_CODE_LOGIN, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				SessionEvents.onLoginSuccess();
				l.onSuccessful();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				// Both error kinds are reported to SessionEvents and to the listener with the
				// message text; a cancel goes to the listener only.
				SessionEvents.onLoginError(e.getMessage());
				l.onError(e.getMessage());
			}

			@Override
			public void onError(DialogError e) {
				SessionEvents.onLoginError(e.getMessage());
				l.onError(e.getMessage());
			}

			@Override
			public void onCancel() {
				l.onCanceled();
			}
		});
	}

	@Override
	public void postImage(Uri image, String caption, final RequestListener l) {
		Bundle params = new Bundle();
		try {
			File f = new File(image.getPath());
			// The whole file is read into memory and sent as the "picture" parameter; the array is
			// sized from the file length cast to int.
			byte[] data = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			try {
				int n = 0;
				while (n < data.length) {
					n += in.read(data, n, data.length - n);
				}
			} finally {
				in.close();
			}
			params.putByteArray("picture", data);
		} catch (IOException e) {
			// A read failure ends here, and no request is sent.
			l.onError(e.getMessage());
			return;
		}
		params.putString("caption", caption);
		new AsyncFacebookRunner(mFacebook).request("me/photos", params, "POST", new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				mHandler.post(new Runnable() {
					public void run() {
						l.onSuccessful();
					}
				});
			}

			@Override
			public void onFacebookError(final FacebookError e, Object state) {
				mHandler.post(new Runnable() {
					public void run() {
						l.onError(e.getMessage());
					}
				});
			}
		}, null);
	}
}
