package de.brilaro.athentech.perfectlyclear.intents;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import de.brilaro.lib.app.WDYActivity;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.LogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Camera intent that uses the requested output file if the camera app wrote it, and otherwise falls back to an image
 * that was added to the mediastore since the intent was requested.
 */
public class RobustCameraIntent {

	private static final int TAKE_PICTURE = 48391203;

	private WDYActivity<?, ?> mActivity;

	private File mFile;

	// result image not null, if there is a result
	private File mResultImage;

	/**
	 * Media store image ids present when the capture was requested, used to detect the newly added
	 * image.
	 */
	private HashSet<Integer> mBefore;

	public RobustCameraIntent(WDYActivity<?, ?> activity) {
		mActivity = activity;
		mFile = new File(Environment.getExternalStorageDirectory(), mActivity.getPackageName() + "_tmp.jpg");
	}

	public void requestIntent() {
		mFile.delete();
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		Uri outputFileUri = Uri.fromFile(mFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		mActivity.startActivityForResult(intent, TAKE_PICTURE);
		// The snapshot is taken after the intent is launched but before the result can arrive.
		List<MediaStoreImageInfo> currentImages = loadAllImages();
		mBefore = currentImages == null ? null : new HashSet<Integer>();
		// loadAllImages returns null when the query fails; no snapshot is kept then.
		for (int i = 0; currentImages != null && i < currentImages.size(); i++) {
			mBefore.add(Integer.valueOf(currentImages.get(i).id));
		}
	}

	/**
	 * returns true, if this was the right intent
	 */
	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first so a stale result from an earlier capture is never reported.
		mResultImage = null;
		if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
			// Only trusted when data is returned; otherwise the new file is looked for in the
			// media store.
			if (data != null) {
				if (mFile.exists()) {
					mResultImage = mFile;
					Log.d(getClass(), "image is there ", mFile);
				}

				// the output uri provided here is not used
				Object o = data.getExtras() != null ? data.getExtras().get(MediaStore.EXTRA_OUTPUT) : null;
			}

			// Fallback: any image id not in the earlier snapshot counts as the capture.
			if (mResultImage == null && mBefore != null) {
				List<MediaStoreImageInfo> currentImages = loadAllImages();
				for (int i = 0; currentImages != null && i < currentImages.size(); i++) {
					Integer ci = Integer.valueOf(currentImages.get(i).id);
					// Results are ordered newest first, so with several new images the last match,
					// the oldest, wins.
					if (!mBefore.contains(ci)) {
						mResultImage = new File(currentImages.get(i).filename);
						Log.d(getClass(), "found image by workaround ", mFile);
					}
				}
			}

			return true;
		}
		return false;
	}

	public File getResultImage() {
		return mResultImage;
	}

	private List<MediaStoreImageInfo> loadAllImages() {
		LogFactory.getRootLogger().d(getClass(), "loadPictures start...");
		final String[] columns = { Media._ID, Media.TITLE, Media.DATA, Media.SIZE };
		final String orderBy = Media.DATE_TAKEN + " DESC";
		// Stores all the images from the gallery in Cursor
		Cursor cursor = Media.query(mActivity.getContentResolver(), Media.EXTERNAL_CONTENT_URI, columns, null, orderBy);

		if (cursor == null) {
			LogFactory.getRootLogger().w(getClass(), "cursor is null");
			return null;
		}

		final int idx_id = cursor.getColumnIndexOrThrow(Media._ID);
		final int idx_title = cursor.getColumnIndexOrThrow(Media.TITLE);
		final int idx_data = cursor.getColumnIndexOrThrow(Media.DATA);
		final int idx_size = cursor.getColumnIndexOrThrow(Media.SIZE);

		// Sized from the row count so the list does not grow while filling.
		List<MediaStoreImageInfo> res = new ArrayList<RobustCameraIntent.MediaStoreImageInfo>(cursor.getCount());

		// Store the album images
		if (cursor.moveToFirst()) {
			do {
				MediaStoreImageInfo info = new MediaStoreImageInfo();
				info.filename = cursor.getString(idx_data);
				info.size = cursor.getLong(idx_size);
				info.title = cursor.getString(idx_title);
				info.id = cursor.getInt(idx_id);
				// Builds the content URI for the row from its id.
				info.uri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "" + cursor.getInt(idx_id));
				res.add(info);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return res;
	}

	private static class MediaStoreImageInfo {
		public String filename;
		public String title;
		public long size;
		public int id;
		public Uri uri;
	}

}
