package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogShare;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewToggleButton;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewTopBar;
import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.BenchmarkView;
import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.BevelPanelView;
import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.DialogFail;
import de.brilaro.lib.graphics.BitmapScaleOptions;
import de.brilaro.lib.ip.ImageProcessorBatchHandler.BatchHandlerOptions;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The share dialog, the batch encode that saves the photos, the e-mail with them, the panel of a
 * photo that can not be saved, the benchmark result and a Facebook share without a sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowTitleSwitcher.class)
public class ShareTest {

	private ActivityPerfectlyClear a;
	private File folder;
	private List<MediaStoreImageInfo> photos;

	/** Starts the app with the export folder and the 640 x 480 size set, and opens the editor. */
	private ViewTopBar openEditor(int n) throws Exception {
		a = AppHarness.startBehindLicence();
		folder = new File(Environment.getExternalStorageDirectory(), "Exported");
		folder.mkdirs();
		BatchHandlerOptions bps = a.getWDYApplication().getStateControl().getBatchProcessorSettings();
		bps.imageExportFolder = folder.getPath();
		bps.scaleOptions = new BitmapScaleOptions(6, 640, 480);
		a.getWDYApplication().getStateControl().setBatchProcessorSettings(bps);
		photos = SharePhotos.write(n, 1024, 768);
		return SharePhotos.openEditor(a, photos);
	}

	@Test
	public void saveWritesCorrectedJpegsAndTheMailCarriesThem() throws Exception {
		DialogShare dlg = SharePhotos.clickShare(openEditor(2));
		dlg.findViewById(R.id.btn_email).performClick();
		dlg.findViewById(R.id.btn_share).performClick();
		SharePhotos.waitForEncode(a);

		File[] saved = folder.listFiles();
		assertEquals(2, saved.length);
		for (int i = 0; i < 2; i++) {
			File out = new File(folder, String.format("photo%d_PerfectlyClear_%04d.jpg", i, i + 1));
			Bitmap b = BitmapFactory.decodeFile(out.getPath());
			assertNotNull(java.util.Arrays.toString(saved), b);
			assertEquals(640, b.getWidth());
			assertEquals(480, b.getHeight());
			Bitmap orig = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(photos.get(i).getFilename()), 640, 480, true);
			assertTrue(difference(orig, b) > 4);
		}

		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		for (Uri u : files) {
			assertTrue(new File(u.getPath()).getParentFile().equals(folder) && new File(u.getPath()).exists());
		}
	}

	@Test
	public void withMetricsOnTheBenchmarkScreenRanksTheDevice() throws Exception {
		ViewTopBar bar = openEditor(1);
		AppHarness.find(bar, ViewToggleButton.class).performClick();
		DialogShare dlg = SharePhotos.clickShare(bar);
		dlg.findViewById(R.id.btn_share).performClick();
		SharePhotos.waitForEncode(a);

		assertNotNull(AppHarness.find(AppHarness.controller(a), BenchmarkView.class));
		List<String> texts = AppHarness.texts(a);
		assertTrue(texts.toString(), texts.indexOf("NVIDIA Tegra 3  6.08") >= 0);
		boolean device = false;
		for (String t : texts) {
			device |= t.startsWith("Your device  ");
		}
		assertTrue(texts.toString(), device);
	}

	@Test
	public void facebookShareReportsTheMissingSignIn() throws Exception {
		DialogShare dlg = SharePhotos.clickShare(openEditor(1));
		dlg.findViewById(R.id.btn_facebook).performClick();
		dlg.findViewById(R.id.btn_share).performClick();
		AppHarness.idle();

		Dialog err = ShadowDialog.getLatestDialog();
		assertTrue(err.isShowing());
		assertTrue(AppHarness.texts(a).contains("Not signed in: the Facebook sign-in is not available."));
		err.dismiss();
		SharePhotos.waitForEncode(a);
		assertEquals(1, folder.listFiles().length);
	}

	@Test
	public void aPhotoThatCanNotBeSavedIsShownInACaptionedPanel() throws Exception {
		ViewTopBar bar = openEditor(2);
		FileOutputStream out = new FileOutputStream(photos.get(1).getFilename());
		out.write("not a photo".getBytes());
		out.close();
		DialogShare dlg = SharePhotos.clickShare(bar);
		AppHarness.tap(dlg, dlg.findViewById(R.id.btn_share));
		SharePhotos.waitForEncode(a);

		Dialog fail = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			fail = d instanceof DialogFail && d.isShowing() ? d : fail;
		}
		assertTrue(AppHarness.texts(a).contains("photo1.jpg"));
		// the panel's caption stands in the gap of its top edge, more opaque than the frame
		BevelPanelView panel = AppHarness.find(fail.getWindow().getDecorView(), BevelPanelView.class);
		Bitmap b = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
		panel.draw(new Canvas(b));
		int caption = 0;
		for (int y = 0; y < 2 * panel.getBorderWidth(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				caption += Color.alpha(b.getPixel(x, y)) > 0x80 ? 1 : 0;
			}
		}
		assertTrue("caption pixels: " + caption, caption > 50);
	}

	/** Mean difference of the red, green and blue values on a grid of points. */
	private static double difference(Bitmap x, Bitmap y) {
		double sum = 0;
		int n = 0;
		for (int j = 8; j < x.getHeight(); j += 16) {
			for (int i = 8; i < x.getWidth(); i += 16) {
				int p = x.getPixel(i, j), q = y.getPixel(i, j);
				sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
						+ Math.abs(Color.blue(p) - Color.blue(q));
				n += 3;
			}
		}
		return sum / n;
	}
}
