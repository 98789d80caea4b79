/*
 * Runs the app's screen in two phases. onCreate builds the camera, billing and social-network
 * helpers and shows the start view. Once the application's startup is done, onStartupComplete
 * swaps in the UIController, backed by a RAM store and the application's persistent store. Until
 * then mController is null, so every forward of keys and life-cycle calls checks it first.
 */
package de.brilaro.athentech.perfectlyclear;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.intents.CameraIntent;
import de.brilaro.athentech.perfectlyclear.socialnetworks.SNFacebook;
import de.brilaro.athentech.perfectlyclear.socialnetworks.SNTwitter;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewStartEmpty;
import de.brilaro.lib.api.android.billing.BillingPurchaseService;
import de.brilaro.lib.app.WDYActivity;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.PersistenceManager;

import java.io.IOException;
import java.util.Properties;

/**
 * The app's only activity. It shows the empty start screen until the application's startup has
 * completed, then the {@link UIController}, to which it hands the keys and its life cycle.
 */
public class ActivityPerfectlyClear extends WDYActivity<Customization, ApplicationPerfectlyClear> {

	private UIController mController;
	private CameraIntent mCameraIntent;
	private BillingPurchaseService mBillingPurchaseService;
	private SNFacebook mSNFacebook;
	private SNTwitter mSNTwitter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCameraIntent = new CameraIntent(this);
		mBillingPurchaseService = new BillingPurchaseService(this);
		mSNFacebook = new SNFacebook(this);
		mSNTwitter = new SNTwitter(this);
		setContentView(new ViewStartEmpty(this, getWDYApplication().getCustomization().getConfigStart()));
	}

	@Override
	protected void onStartupComplete() {
		PersistenceConnection transientConnection;
		try {
			Properties config = new Properties();
			// A "ram" store keeps nothing across restarts; it backs the controller's transient
			// data beside the persistent connection.
			config.setProperty("type", "ram");
			transientConnection = PersistenceManager.getConnection(this, config);
		} catch (IOException e) {
			// Without the transient store no controller is made, and the start view stays.
			onApplicationInconsistent(e);
			return;
		}
		mController = new UIController(this, transientConnection, getWDYApplication().getPersistenceConnection());
		setContentView(mController);
	}

	public CameraIntent getCameraIntent() {
		return mCameraIntent;
	}

	public BillingPurchaseService getBillingPurchaseService() {
		return mBillingPurchaseService;
	}

	public SNFacebook getSNFacebook() {
		return mSNFacebook;
	}

	public SNTwitter getSNTwitter() {
		return mSNTwitter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to the camera intent, whatever its request code.
		mCameraIntent.activityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The controller gets the back key first; only if it is absent or does not handle the key
		// does the activity take the default back action.
		if (mController == null || !mController.dispatchBackButtonClick()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed only when the controller handles it; all other keys take the
		// default path.
		if (keyCode == KeyEvent.KEYCODE_MENU && mController != null && mController.dispatchMenuButtonClick()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mController != null) {
			mController.activityOnPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mController != null) {
			mController.activityOnResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (mController != null) {
			mController.destroy();
		}
		// The billing service exists from onCreate on, so unlike the controller it needs no null
		// check.
		mBillingPurchaseService.destroy();
		super.onDestroy();
	}
}
