/*
 * Drives the running app through the editor to check that the $-marked skin smoothing stays locked
 * until a purchase is known. Both tests open a camera photo, switch smoothing on and pick
 * exposure. The unpaid test then expects the purchase dialog, a failed buy and a refused share.
 * The other test reports a purchase before starting, so no purchase dialog appears and share opens
 * the share dialog. openPhotoFromCamera sets the activity, controller and editor fields that the
 * helpers read, so it must run first in every test.
 */
package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.brilaro.athentech.perfectlyclear.AppHarness.find;
import static de.brilaro.athentech.perfectlyclear.AppHarness.tap;
import static de.brilaro.athentech.perfectlyclear.AppHarness.tapAt;
import static de.brilaro.athentech.perfectlyclear.AppHarness.text;
import static de.brilaro.athentech.perfectlyclear.AppHarness.waitForCorrection;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;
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

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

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

	/**
	 * These are null until openPhotoFromCamera fills them, so the helpers below only work after it
	 * has run.
	 */
	private ActivityPerfectlyClear mActivity;
	private UIController mController;
	private Editor mEditor;

	@After
	public void tearDown() {
		// Runs after each test, passing or failing, so a purchase reported by one test is no
		// longer in the billing service when the next test starts.
		MarketBillingService.reset();
	}

	@Test
	public void unpaidBuyingLeavesThePackLockedAndExportRefused() throws IOException {
		openPhotoFromCamera();
		smoothSkinThenPickExposure();
		Dialog purchase = ShadowDialog.getLatestDialog();
		assertTrue(purchase instanceof DialogPurchase && purchase.isShowing());

		// With no purchase reported, buying ends in the problem message with the
		// service-unavailable result. Export stays refused, so share brings back the purchase
		// dialog instead of the share dialog.
		text(purchase.getWindow().getDecorView(), "Buy").performClick();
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
		// The public key reaches the app's purchase check as one line of Base64 (NO_WRAP) of its
		// encoded form. The purchase is reported with the private key of the same pair, so the two
		// keys match.
		BillingPurchaseService.updatePublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		MarketBillingService.reportPurchase("correctionpack_portrait", keys.getPrivate());

		openPhotoFromCamera();
		smoothSkinThenPickExposure();
		// The keys and the report come before openPhotoFromCamera, so the app already knows the
		// purchase when smoothing is switched on.
		assertFalse(ShadowDialog.getLatestDialog() instanceof DialogPurchase);
		assertTrue(mEditor.isExportAllowed());
		assertTrue(clickShare() instanceof DialogShare);
	}

	/**
	 * Turns on the $-marked skin smoothing (scrolled to in the corrections bar), then picks the
	 * exposure correction.
	 */
	private void smoothSkinThenPickExposure() {
		tap(mActivity, mEditor.findViewById(ID_BUTTON_OPEN_CORRECTIONS));
		find(mEditor, E_ViewCorrectionsBar.class).selectCorrection(E_ViewCorrectionsBar.CORRECTION_SMOOTH, null);
		tap(mActivity, find(find(mEditor, SliderPanel.class), ToggleButton.class));
		// Exposure is picked only after the smoothing has been computed. In the unpaid test,
		// leaving the $-marked correction this way is what brings up the purchase dialog.
		waitForCorrection(mEditor);
		tap(mActivity, text(mController, "Exposure"));
	}

	private Dialog clickShare() {
		Rect share = find(mController, ViewTopBar.class).getBtnRightBoundsOnScreen();
		// Taps the centre of the top bar's right button in screen coordinates. It then waits for
		// the editor, which handles the tap once its correction is done, before reading the latest
		// dialog.
		tapAt(mActivity, share.centerX(), share.centerY());
		waitForCorrection(mEditor);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Starts the app behind the licence, opens the camera from the start screen, and the camera
	 * app answers with a photo: the editor shows it once its first correction is done.
	 */
	private void openPhotoFromCamera() throws IOException {
		mActivity = AppHarness.startBehindLicence();
		mController = AppHarness.controller(mActivity);
		Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xffc89678);
		mEditor = AppHarness.openPhotoFromCamera(mActivity, photo);
	}
}
