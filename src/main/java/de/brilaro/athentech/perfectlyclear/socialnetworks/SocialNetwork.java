package de.brilaro.athentech.perfectlyclear.socialnetworks;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * A social network the share dialog can post the saved photos to. Every request answers through a
 * {@link RequestListener} on the main thread.
 */
public abstract class SocialNetwork {

	public interface RequestListener {
		void onSuccessful();

		void onError(String message);

		void onCanceled();
	}

	protected final Activity mActivity;
	/**
	 * Bound to the main looper, so subclasses can post listener calls to the UI thread from any
	 * thread.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	public SocialNetwork(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Signs the user in unless a session is already open; the listener hears the outcome.
	 */
	public abstract void loginIfNeeded(RequestListener l);

	/**
	 * Uploads the image with the given caption.
	 */
	public abstract void postImage(Uri image, String caption, RequestListener l);
}
