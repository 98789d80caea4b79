package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static de.brilaro.athentech.perfectlyclear.AppHarness.find;
import static de.brilaro.athentech.perfectlyclear.AppHarness.meanLuma;
import static de.brilaro.athentech.perfectlyclear.AppHarness.tap;
import static de.brilaro.athentech.perfectlyclear.AppHarness.tapAt;
import static de.brilaro.athentech.perfectlyclear.AppHarness.text;
import static de.brilaro.athentech.perfectlyclear.AppHarness.touch;
import static de.brilaro.athentech.perfectlyclear.AppHarness.waitForCorrection;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewAlbumsPhotos;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewTopBar;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.E_ViewCorrectionsBar;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.Editor;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.SliderPanel;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.ViewSplitImage;
import de.brilaro.athentech.perfectlyclear.ui.views.tooltip.ViewPerfectlyClearTooltips;
import de.brilaro.perfectlyclear.PerfectlyClearPro;
import de.brilaro.perfectlyclear.PerfectlyClearSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor, with a dark photo taken with the camera from the start screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowTitleSwitcher.class)
public class EditorTest {

	/** the editor's button that opens the corrections bar */
	private static final int ID_BUTTON_OPEN_CORRECTIONS = 9;

	private ActivityPerfectlyClear mActivity;
	private UIController mController;
	private Editor mEditor;

	@Test
	public void raisingExposureBrightensThePreviewAndTurningTheCorrectionsOffGivesTheOriginalBack() throws IOException {
		openPhotoFromCamera();
		ViewSplitImage split = mEditor.getSplitImagePane();
		tap(mActivity, mEditor.findViewById(ID_BUTTON_OPEN_CORRECTIONS));
		SliderPanel slider = find(mEditor, SliderPanel.class);
		E_ViewCorrectionsBar corrections = find(mEditor, E_ViewCorrectionsBar.class);
		assertEquals("Exposure", corrections.getCurrentCorrectionName());

		dragUp(slider.getSeekBar());
		waitForCorrection(mEditor);
		assertTrue(meanLuma(split.getRightImage().getBitmap()) > meanLuma(split.getLeftImage().getBitmap()) + 15);

		for (int c = 0; c <= 5; c++) {
			corrections.selectCorrection(c, null);
			if (slider.isCorrectionEnabled()) {
				tap(mActivity, find(slider, ToggleButton.class));
				waitForCorrection(mEditor);
			}
		}
		assertTrue(split.getRightImage().getBitmap().sameAs(split.getLeftImage().getBitmap()));
	}

	@Test
	public void myPresetIsSavedAndReadBackWhenTheAppIsStartedAgain() throws IOException {
		openPhotoFromCamera();
		tap(mActivity, mEditor.findViewById(ID_BUTTON_OPEN_CORRECTIONS));
		E_ViewCorrectionsBar corrections = find(mEditor, E_ViewCorrectionsBar.class);
		corrections.selectCorrection(E_ViewCorrectionsBar.CORRECTION_VIBRANCY, null);
		dragUp(find(mEditor, SliderPanel.class).getSeekBar());
		waitForCorrection(mEditor);
		tap(mActivity, buttons(corrections).get(1));
		assertEquals("Your personal settings have been saved as My Preset.", ShadowToast.getTextOfLatestToast());

		mActivity.finish();
		openPhotoFromCamera();
		tap(mActivity, text(mController, "Fix"));
		waitForCorrection(mEditor);
		assertEquals(5, pcSettings().getiVibrancy());
		tap(mActivity, text(mController, "My Preset"));
		waitForCorrection(mEditor);
		assertEquals(PerfectlyClearSettings.I_VIBRANCY_MAX, pcSettings().getiVibrancy());
	}

	@Test
	public void shareTappedWhileTheSlidersCorrectionIsWorkedOutOpensTheShareDialogOnceItIsDone() throws IOException {
		openPhotoFromCamera();
		tap(mActivity, mEditor.findViewById(ID_BUTTON_OPEN_CORRECTIONS));
		View seekBar = find(mEditor, SliderPanel.class).getSeekBar();
		int[] xy = new int[2];
		seekBar.getLocationOnScreen(xy);
		int x = xy[0] + seekBar.getWidth() / 2;
		long down = SystemClock.uptimeMillis();
		touch(mActivity, down, MotionEvent.ACTION_DOWN, x, xy[1] + seekBar.getHeight() - 1);
		touch(mActivity, down, MotionEvent.ACTION_UP, x, xy[1]);
		assertTrue(mEditor.isCalculationPending());

		// the click waits for the correction, then shows the share dialog
		assertTrue(SharePhotos.clickShare(find(mController, ViewTopBar.class)).isShowing());
	}

	@Test
	public void helpShowsTheTooltipsAndBackOffersCameraOrAlbums() throws IOException {
		openPhotoFromCamera();
		ViewPerfectlyClearTooltips tips = find(mController, ViewPerfectlyClearTooltips.class);
		assertFalse(tips.isShown());

		tap(mActivity, mEditor.getHelpBtn());
		assertTrue(tips.isShown());
		assertTrue(AppHarness.texts(mActivity).containsAll(java.util.List.of("Drag the slider to compare before and after", "Select a preset")));
		tap(mActivity, tips);
		assertFalse(tips.isShown());

		Rect back = find(mController, ViewTopBar.class).getBtnLeftBoundsOnScreen();
		tapAt(mActivity, back.centerX(), back.centerY());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(AppHarness.texts(mActivity).contains("New photo from camera"));
		d.findViewById(R.id.btn_openphoto).performClick();
		AppHarness.idle();
		assertNotNull(find(mController, ViewAlbumsPhotos.class));
		assertEquals(null, find(mController, Editor.class));
	}

	/**
	 * Starts the app behind the licence, opens the camera from the start screen, and the camera
	 * app answers with a dark photo: the editor shows it once its first correction is done.
	 */
	private void openPhotoFromCamera() throws IOException {
		mActivity = AppHarness.startBehindLicence();
		mController = AppHarness.controller(mActivity);
		Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		Random r = new Random(3);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 160; x++)
				photo.setPixel(x, y, 0xff000000 | (40 + x / 4 + r.nextInt(16)) << 16 | (30 + y / 4 + r.nextInt(16)) << 8 | (25 + r.nextInt(16)));
		mEditor = AppHarness.openPhotoFromCamera(mActivity, photo);
	}

	private PerfectlyClearSettings pcSettings() {
		return mEditor.getCurrentSettings().getSettings(PerfectlyClearPro.IMAGEPROCESSOR_PERFECTLYCLEARPRO, PerfectlyClearSettings.class);
	}

	private static ArrayList<Button> buttons(ViewGroup g) {
		ArrayList<Button> res = new ArrayList<Button>();
		for (int i = 0; i < g.getChildCount(); i++) {
			if (g.getChildAt(i) instanceof Button) {
				res.add((Button) g.getChildAt(i));
			}
		}
		return res;
	}

	/**
	 * Drags the thumb of the upright seek bar from its bottom to its top.
	 */
	private void dragUp(View seekBar) {
		int[] xy = new int[2];
		seekBar.getLocationOnScreen(xy);
		int x = xy[0] + seekBar.getWidth() / 2;
		long down = SystemClock.uptimeMillis();
		touch(mActivity, down, MotionEvent.ACTION_DOWN, x, xy[1] + seekBar.getHeight() - 1);
		touch(mActivity, down, MotionEvent.ACTION_MOVE, x, xy[1] + seekBar.getHeight() / 2);
		touch(mActivity, down, MotionEvent.ACTION_UP, x, xy[1]);
		AppHarness.idle();
	}
}
