package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.billing.MarketBillingService;

import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogPurchase;
import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogShare;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewTopBar;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.E_ViewCorrectionsBar;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.Editor;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.SliderPanel;
import de.brilaro.lib.api.android.billing.BillingPurchaseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The portrait correction pack: its $-marked corrections in the editor, the purchase dialog and
 * the purchases restored from the billing service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowTitleSwitcher.class)
public class PurchaseTest {
	/** the editor's button that opens the corrections bar */
	private static final int ID_BUTTON_OPEN_CORRECTIONS = 9;

	private ActivityPerfectlyClear mActivity;
	private UIController mController;
	private Editor mEditor;

	@After
	public void tearDown() {
		MarketBillingService.reset();
	}

	@Test
	public void unpaidBuyingLeavesThePackLockedAndExportRefused() throws IOException {
		openPhotoFromCamera();
		smoothSkinThenPickExposure();
		Dialog purchase = ShadowDialog.getLatestDialog();
		assertTrue(purchase instanceof DialogPurchase && purchase.isShowing());

		find(purchase.getWindow().getDecorView(), Button.class, "Buy").performClick();
		AppHarness.idle();
		assertTrue(AppHarness.texts(mActivity).contains(mActivity.getString(R.string.athentech_view_purchase_problem,
				mActivity.getString(R.string.athentech_view_purchase_problem_result_serviceunavailable))));
		assertFalse(mEditor.isExportAllowed());
		assertTrue(clickShare() instanceof DialogPurchase);
	}

	@Test
	public void restoredPurchaseUnlocksThePackAndExport() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair keys = gen.generateKeyPair();
		BillingPurchaseService.updatePublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		MarketBillingService.reportPurchase("correctionpack_portrait", keys.getPrivate());

		openPhotoFromCamera();
		smoothSkinThenPickExposure();
		assertFalse(ShadowDialog.getLatestDialog() instanceof DialogPurchase);
		assertTrue(mEditor.isExportAllowed());
		assertTrue(clickShare() instanceof DialogShare);
	}

	/**
	 * Turns on the $-marked skin smoothing (scrolled to in the corrections bar), then picks the
	 * exposure correction.
	 */
	private void smoothSkinThenPickExposure() {
		tap(mEditor.findViewById(ID_BUTTON_OPEN_CORRECTIONS));
		find(mEditor, E_ViewCorrectionsBar.class, null).selectCorrection(E_ViewCorrectionsBar.CORRECTION_SMOOTH, null);
		tap(find(find(mEditor, SliderPanel.class, null), ToggleButton.class, null));
		waitForCorrection();
		tap(text("Exposure"));
	}

	private Dialog clickShare() {
		Rect share = find(mController, ViewTopBar.class, null).getBtnRightBoundsOnScreen();
		tapAt(share.centerX(), share.centerY());
		waitForCorrection();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Starts the app behind the licence, opens the camera from the start screen, and the camera
	 * app answers with a photo: the editor shows it once its first correction is done.
	 */
	private void openPhotoFromCamera() throws IOException {
		mActivity = AppHarness.startBehindLicence();
		mController = AppHarness.controller(mActivity);
		text("Open camera").performClick();
		Intent sent = shadowOf(mActivity).getNextStartedActivity();
		Uri out = sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xffc89678);
		try (FileOutputStream f = new FileOutputStream(new File(out.getPath()))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(mActivity).receiveResult(sent, Activity.RESULT_OK, null);
		for (int i = 0; i < 50 && (mEditor == null || mEditor.isCalculationPending()); i++) {
			AppHarness.idle();
			mEditor = find(mController, Editor.class, null);
		}
		waitForCorrection();
	}

	private void waitForCorrection() {
		for (int i = 0; i < 50 && mEditor.isCalculationPending(); i++) {
			AppHarness.idle();
		}
		assertFalse(mEditor.isCalculationPending());
	}

	private View text(String text) {
		ArrayList<View> found = new ArrayList<View>();
		mController.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
				return v;
			}
		}
		throw new AssertionError("not shown: " + text);
	}

	private void tap(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		tapAt(xy[0] + v.getWidth() / 2, xy[1] + v.getHeight() / 2);
	}

	private void tapAt(int x, int y) {
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
			mActivity.getWindow().getDecorView().dispatchTouchEvent(ev);
			ev.recycle();
		}
		AppHarness.idle();
	}

	private static <V extends View> V find(View v, Class<V> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V res = find(((ViewGroup) v).getChildAt(i), type, text);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}
}
