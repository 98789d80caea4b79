/*
 * Wraps a TwitterClient behind the SocialNetwork contract: sign-in and photo upload go to the
 * client, and each result the client reports is passed to the RequestListener by posting it to the
 * inherited main-thread handler. A SNTwitterLoginButton is tied to this object through
 * initLoginButton.
 */
package de.brilaro.athentech.perfectlyclear.socialnetworks;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

import twitter.TwitterClient;

/**
 * Twitter: sign-in and photo tweets through the Twitter client.
 */
public class SNTwitter extends SocialNetwork {

	private final TwitterClient mClient = new TwitterClient();

	public SNTwitter(Activity activity) {
		super(activity);
	}

	public void initLoginButton(SNTwitterLoginButton btn) {
		btn.init(this);
	}

	public boolean isLoggedIn() {
		return mClient.isAuthorized();
	}

	public void logout() {
		mClient.logout();
	}

	@Override
	public void loginIfNeeded(final RequestListener l) {
		// With an open session, success is reported at once on the calling thread, without going
		// through the handler.
		if (mClient.isAuthorized()) {
			l.onSuccessful();
			return;
		}
		mClient.authorize(callback(l));
	}

	@Override
	public void postImage(Uri image, String caption, RequestListener l) {
		// The Uri's path is used directly as a file system path.
		mClient.uploadImage(new File(image.getPath()), caption, callback(l));
	}

	/**
	 * Both client outcomes are re-posted to mHandler, so the listener runs on the main looper
	 * whatever thread the client calls back on; this callback never reports onCanceled.
	 */
	private TwitterClient.Callback callback(final RequestListener l) {
		return new TwitterClient.Callback() {
			public void onDone() {
				mHandler.post(new Runnable() {
					public void run() {
						l.onSuccessful();
					}
				});
			}

			public void onError(final String message) {
				mHandler.post(new Runnable() {
					public void run() {
						l.onError(message);
					}
				});
			}
		};
	}
}
