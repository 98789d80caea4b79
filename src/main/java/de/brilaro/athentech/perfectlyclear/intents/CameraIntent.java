/*
 * Starts the camera app to capture one photo into a fixed file in external storage, named after
 * the package, and reports that file back. The expected order is requestIntent, then the host
 * activity forwarding its activity result to activityResult, and then either the callback or
 * getResultImage. Every capture reuses the same path.
 */
package de.brilaro.athentech.perfectlyclear.intents;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.lib.app.WDYActivity;
import de.brilaro.lib.utils.Log;

import java.io.File;

public class CameraIntent {

	/**
	 * The request code that activityResult matches to recognize this capture's result.
	 */
	private static final int TAKE_PICTURE = 48391203;

	private WDYActivity<?, ?> mActivity;

	private File mFile;

	private OnCameraResultCallback mOnCameraResultCallback;

	public CameraIntent(WDYActivity<?, ?> activity) {
		mActivity = activity;
		mFile = new File(Environment.getExternalStorageDirectory(), mActivity.getPackageName() + "_tmp.jpg");
	}

	public void requestIntent() {
		try {
			// The old file is removed first, so that a later exists() check shows the camera wrote
			// a new image.
			mFile.delete();
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			Uri outputFileUri = Uri.fromFile(mFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			mActivity.startActivityForResult(intent, TAKE_PICTURE);
		} catch (ActivityNotFoundException anfe) {
			// With no camera app, only a toast is shown, and the deleted file stays absent.
			Toast.makeText(mActivity, mActivity.getResources().getString(RWrapper.string.athentech_problem_nocameraapp), Toast.LENGTH_LONG).show();
		}
	}

	public File getResultImage() {
		// Returns null until a captured file exists.
		return mFile.exists() ? mFile : null;
	}

	/**
	 * returns true, if this was the right intent
	 */
	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result with this code returns true, but the callback fires only when the file was
		// actually written; cancelled results return false.
		if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
			if (mFile.exists()) {
				Log.d(getClass(), "image is there ", mFile);
				if (mOnCameraResultCallback != null) {
					mOnCameraResultCallback.onCameraResult(mFile);
				}
			}
			return true;
		}
		return false;
	}

	public void setOnCameraResultCallback(OnCameraResultCallback cb) {
		mOnCameraResultCallback = cb;
	}

	public interface OnCameraResultCallback {
		public void onCameraResult(File f);

	}
}
