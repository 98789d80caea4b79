package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertNotNull;
import static de.brilaro.athentech.perfectlyclear.AppHarness.find;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogShare;
import de.brilaro.athentech.perfectlyclear.ui.uistates.UIS_EditCorrection;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewTopBar;
import de.brilaro.athentech.perfectlyclear.ui.views.encoder.BatchEncode;
import de.brilaro.athentech.perfectlyclear.ui.views.encoder.BatchSlidingPreviewRow;
import de.brilaro.lib.ui.states.SwitchingException;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers of the share and settings tests: photos on the device, the editor opened on them as the
 * albums screen does, and views found in the running app.
 */
final class SharePhotos {

	private SharePhotos() {
	}

	/** Writes n photos of w x h (a colour ramp) to the device's camera folder, which has room. */
	static List<MediaStoreImageInfo> write(int n, int w, int h) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		List<MediaStoreImageInfo> res = new ArrayList<MediaStoreImageInfo>();
		for (int i = 0; i < n; i++) {
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Every pixel differs, so a correction shows in the output. With w = 1024, red
					// runs from 40 at x = 0 to 139 at x = 1023, and green from 50 to 129 over the
					// height. Blue rises 20 per photo and stays within 255 for n up to 10.
					b.setPixel(x, y, Color.rgb(40 + 100 * x / w, 50 + 80 * y / h, 60 + 20 * i));
				}
			}
			File f = new File(dir, "photo" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			// Ids run 1 to n in the order the files are written, and the size is the JPEG's length
			// on disk.
			res.add(new MediaStoreImageInfo(i + 1, Uri.fromFile(f), f.getName(), f.length(), f.getAbsolutePath()));
		}
		return res;
	}

	/**
	 * Opens the editor on the photos from the start screen, as the camera's result does, and
	 * returns its top bar.
	 */
	static ViewTopBar openEditor(ActivityPerfectlyClear a, List<MediaStoreImageInfo> images) throws SwitchingException {
		UIController c = AppHarness.controller(a);
		// Marks the switch as a forward step, then constructing the state switches the controller
		// to the editor.
		c.setGoingForward();
		new UIS_EditCorrection(c, "test opens the editor", null, images, 0);
		AppHarness.idle();
		ViewTopBar bar = find(c, ViewTopBar.class);
		assertNotNull(bar);
		return bar;
	}

	/** Presses the top bar's right button (share in the editor) and returns the share dialog. */
	static DialogShare clickShare(ViewTopBar bar) {
		View right = null;
		for (int i = 0; i < bar.getChildCount(); i++) {
			View v = bar.getChildAt(i);
			// The right button is the clickable image with the largest left edge. At least one
			// such child must be in the bar.
			if (v instanceof ImageView && v.hasOnClickListeners() && (right == null || v.getLeft() > right.getLeft())) {
				right = v;
			}
		}
		right.performClick();
		// the editor runs the click once its correction of the photo is done
		for (int i = 0; i < 30; i++) {
			AppHarness.idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof DialogShare && d.isShowing()) {
				return (DialogShare) d;
			}
		}
		throw new AssertionError("no share dialog: " + AppHarness.texts((android.app.Activity) bar.getContext()));
	}

	/**
	 * Waits until the batch encode screen has come and gone. The preview row's animation runs as
	 * the row is drawn; Robolectric draws no frames, so the test draws it as the display would.
	 */
	static void waitForEncode(ActivityPerfectlyClear a) {
		boolean seen = false;
		for (int i = 0; i < 60; i++) {
			// The screen must have been seen before its absence counts, or the wait could end
			// before the encode began.
			boolean shown = find(AppHarness.controller(a), BatchEncode.class) != null;
			if (seen && !shown) {
				return;
			}
			seen |= shown;
			BatchSlidingPreviewRow row = find(AppHarness.controller(a), BatchSlidingPreviewRow.class);
			// A row not yet laid out has width 0, and no bitmap can be made of width 0.
			if (row != null && row.getWidth() > 0) {
				row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
			}
			AppHarness.idle();
		}
		throw new AssertionError("the batch encode did not end, seen " + seen + ": " + AppHarness.texts(a));
	}
}
