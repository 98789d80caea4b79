/*
 * Builds on the empty start screen: it hides the inherited loading text and adds a bottom-aligned
 * row with two buttons, one to open a photo and one to open the camera. The buttons do nothing
 * until the owner supplies click listeners through the two setters.
 */
package de.brilaro.athentech.perfectlyclear.ui.views;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.brilaro.athentech.perfectlyclear.ActivityPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.lib.widget.ViewHelper;

/**
 * Start screen once the app has started: the empty start screen with the buttons to open a photo
 * or to take one with the camera in place of its loading text.
 */
public class ViewStart extends ViewStartEmpty {

	private Button mBtnOpenPhoto;
	private Button mBtnOpenCamera;

	public ViewStart(ActivityPerfectlyClear context, Customization.ConfigViewStart config) {
		super(context, config);
		mTextLoading.setVisibility(View.GONE);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		// The RelativeLayout rule pins the full-width row to the bottom with a 12dp margin; centre
		// gravity keeps the buttons in the middle of the row.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.bottomMargin = ViewHelper.dipToPix(context, 12);
		addView(ll, lp);

		mBtnOpenPhoto = new Button(context);
		mBtnOpenPhoto.setText(RWrapper.string.athentech_view_start_openphoto);
		mBtnOpenCamera = new Button(context);
		mBtnOpenCamera.setText(RWrapper.string.athentech_view_start_opencamera);

		// Each button is 140dp wide with 8dp on either side, so the pair takes 312dp.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewHelper.dipToPix(context, 140), LayoutParams.WRAP_CONTENT);
		llp.leftMargin = llp.rightMargin = ViewHelper.dipToPix(context, 8);
		ll.addView(mBtnOpenPhoto, llp);
		// The second button gets its own copy of the params, with the same width and margins, so
		// the two buttons match without sharing one params object.
		ll.addView(mBtnOpenCamera, new LinearLayout.LayoutParams(llp));
	}

	public void setListenerOpenPhoto(View.OnClickListener l) {
		mBtnOpenPhoto.setOnClickListener(l);
	}

	public void setListenerOpenCamera(View.OnClickListener l) {
		mBtnOpenCamera.setOnClickListener(l);
	}
}
