/*
 * Wraps an Android MediaPlayer for a single raw resource. The constructor picks a sounds
 * directory, preferring the external cache dir, and creates it. create() builds the player from
 * the resource; if the resource can't be found, it builds it from a copy in that directory. The
 * control methods act only after create() succeeded and otherwise return 0 or false. They react to
 * IllegalStateException by calling stop().
 */
package de.brilaro.android.core.media;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WDYMediaPlayer {
	private MediaPlayer mMediaPlayer;
	// change this to the path on sd card in case you don't load the file from resource
	private String somePathOnSdCard = null;
	private Context context;
	private int resId;
	
	private static final String preFix = "wdysound";
	private static final String postFix = ".mp3";

	public WDYMediaPlayer(Context ctx, int resId) {
		this.context = ctx;
		this.resId = resId;
		// The external cache dir is preferred; the external storage root is used only when
		// getExternalCacheDir returns null.
		if (somePathOnSdCard == null) {
			// some path on sd card
			// TODO use application context and remove static path
			File cacheDir = ctx.getExternalCacheDir();
			if (cacheDir != null) {
				somePathOnSdCard = cacheDir.getAbsolutePath() + File.separator + "PerfectlyClear" + File.separator + "sounds"
						+ File.separator;
			}
			if (somePathOnSdCard == null) {
				somePathOnSdCard = Environment.getExternalStorageDirectory() + File.separator + "PerfectlyClear" + File.separator + "sounds"
						+ File.separator;
			}
		}
		if (!new File(somePathOnSdCard).exists()) {
			// create our directory on SD Card if necessary
			UtilFile.mkDirs(new File(somePathOnSdCard));
		}
	}

	// control methods
	public void seekTo(int ms) {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.seekTo(ms);
			} catch (IllegalStateException e) {
				stop();
			}
		}
	}

	public void start() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.start();
			} catch (IllegalStateException e) {
				stop();
			}
		}
	}

	public int getDuration() {
		if (mMediaPlayer != null) {
			try {
				return mMediaPlayer.getDuration();
			} catch (IllegalStateException e) {
			    stop();
			}
		}
		// Returns 0 both before create() and after a state error, so callers can't tell these
		// apart from a zero-length clip.
		return 0;
	}

	public int getCurrentPosition() {
		if (mMediaPlayer != null) {
			try {
				return mMediaPlayer.getCurrentPosition();
			} catch (IllegalStateException e) {
			    stop();
			}
		}
		return 0;
	}
	
	public boolean isPlaying() {
		if (mMediaPlayer != null) {
			try {
				return mMediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
			    stop();
			}
		}
		return false;
	}
	
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}
	
	public void release() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.release();
			} catch (IllegalStateException e) {
				stop();
			}
		}
	}

	private String getFileNameById(int id) {
		// E.g. id 42 gives "<dir>wdysound42.mp3"; the directory string already ends with a
		// separator, so none is added here.
		return somePathOnSdCard + preFix + id + postFix;
	}

	public boolean create() {
		try {
			// A null return leaves mMediaPlayer null, and create() then returns false. Only
			// Resources.NotFoundException leads to the file fallback.
			mMediaPlayer = MediaPlayer.create(context, resId);
		} catch (Resources.NotFoundException e) {
			try {
				File f = new File(getFileNameById(resId));
				// An existing copy is reused as is, so the resource is written out at most once
				// per file name.
				if (!f.exists()) {
					copyResToSDCard(context, resId);
				}
				// Checked again so the player is only built from a file that now exists; the
				// helper turns any creation exception into null.
				if (f.exists())
					mMediaPlayer = create(context, f);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return mMediaPlayer != null;
	}
	
	private MediaPlayer create(Context context, File f) {
		try {
			return MediaPlayer.create(context, Uri.fromFile(f));
		} catch (Exception e) {
			return null;
		}
	}
	
	// cpy to sd card
	private void copyResToSDCard(Context context, int resId) throws IOException {
		if (!new File(somePathOnSdCard).exists()) {
			// create our directory on SD Card if necessary
			UtilFile.mkDirs(new File(somePathOnSdCard));
		}

		InputStream in = context.getResources().openRawResource(resId);
		FileOutputStream out = new FileOutputStream(getFileNameById(resId));

		byte[] buff = new byte[1024];
		int read = 0;

		try {
			// Copies in 1 KB chunks until read returns no more bytes; the finally closes both
			// streams even when a write throws.
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
