/*
 * Builds the camera-mode picker overlay: a stack of mode buttons anchored at the bottom-right
 * corner, where the HDR and portrait buttons each toggle a sub-panel of further modes instead of
 * choosing a mode directly. Picking a mode closes the overlay, records the chosen mode class in
 * the settings and asks the camera view to switch to it. The settingsItems list is the shared
 * state behind measuring, layout, panel closing and menu height, and its insertion order is the
 * bottom-to-top stacking order. open() and close() animate the overlay and toggle clickability, so
 * that touches on empty space are only consumed while the picker is shown. Orientation changes
 * rotate the buttons and trigger a new layout.
 */
package de.brilaro.athentech.perfectlyclear.ui.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.brilaro.android.camera.ICameraHAL;
import de.brilaro.android.camera.ICameraSession;
import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.views.destroyable.ViewGroupDestroyable;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.camera.C_Settings;
import de.brilaro.athentech.perfectlyclear.ui.tooltip.TTMultipleHotSpot;
import de.brilaro.athentech.perfectlyclear.ui.tooltip.Tooltip;
import de.brilaro.core.beans.property.AssignedListener;
import de.brilaro.core.beans.property.AssignedListenerManaged;
import de.brilaro.core.beans.property.ObservableValue;

import java.util.ArrayList;
import java.util.List;

public class C_ViewMode extends ViewGroupDestroyable {

	/**
	 * Callback for the end of the close animation; onClosed fires from onAnimationEnd, not when
	 * close() is called.
	 */
	public interface ViewModeListener {
		public void onClosed();
	}

	/**
	 * Items are laid out in the order added: close, burst, panorama, HDR, portrait, normal, with
	 * close at the bottom. Only entries here are measured at button size and stacked; a non-null
	 * subPanel marks a button that toggles a panel.
	 */
	private ArrayList<C_ViewSubPanel.SettingsItem> settingsItems = new ArrayList<C_ViewSubPanel.SettingsItem>();

	/**
	 * Pixel size of dipToPix(2), kept between the stack and the right edge.
	 */
	private int mScreenMargin;
	/**
	 * Pixel size of BTN_SIZE_DIP; every item view and the dummy are measured exactly this square.
	 */
	private int mBtnSize;

	private ImageButton mBtnClose;
	/**
	 * Filler placed in the column where the stack turns into a row; it is not in settingsItems and
	 * is measured separately.
	 */
	private ImageButton mBtnDummy;
	private C_ModeButton mBtnPortrait;
	private C_ModeButton mBtnBurst;
	private C_ViewSubPanel mPanelPortrait;

	private C_ModeButton mBtnPanorama;

	private C_ModeButton mBtnNormal;

	private C_ModeButton mBtnHDR;
	private C_ViewSubPanel mPanelHDR;
    private C_Settings mSettings;

	public static final int BTN_SIZE_DIP = 60;
	/**
	 * Orientation code, handled as 1 to 4 in the switches below; any other value falls to their
	 * defaults.
	 */
	private int mOrientation;
	private ViewCamera mViewCamera;
	private ViewModeListener mListener;
	/**
	 * When true, open() hides the burst button.
	 */
	private boolean mIsDirectCamMode;

	public C_ViewMode(ViewCamera camera, int orientation, C_Settings settings, boolean isDirectCamMode) {
		super(camera.getContext());
		mSettings = settings;
		mIsDirectCamMode = isDirectCamMode;
		Context ctx = camera.getContext();
		mOrientation = orientation;
		this.mViewCamera = camera;
		// Tapping the empty overlay closes it. Setting a click listener also makes the view
		// clickable, so the setClickable(false) below is needed to ignore touches until open()
		// runs.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});
		setClickable(false);
		mBtnSize = UIProperties.dipToPix(BTN_SIZE_DIP);
		mScreenMargin = UIProperties.dipToPix(2);

		{// POrtrait
			// Sub-panels start GONE and are shown only through openClose() on their owning button.
			mPanelPortrait = new C_ViewSubPanel(ctx, 0, mBtnSize);
			ImageButton btn;
			btn = createAddModeBtn(mPanelPortrait, R.drawable.athentech_icons_cammode_detectsmile,
					R.string.athentech_camera_detectsmile);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchSetCameraMode(C_CM_Portrait_Smile.class);
				}
			});

			btn = createAddModeBtn(mPanelPortrait, R.drawable.athentech_icons_cammode_detectblink,
					R.string.athentech_camera_detectblink);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchSetCameraMode(C_CM_Portrait_Blink.class);
				}
			});

			btn = createAddModeBtn(mPanelPortrait, R.drawable.athentech_icons_cammode_blinksmile,
					R.string.athentech_camera_detectblinksmile);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchSetCameraMode(C_CM_Portrait_BlinkSmile.class);
				}
			});
			mPanelPortrait.setVisibility(View.GONE);
			addView(mPanelPortrait);
		}

		{// HDR
			mPanelHDR = new C_ViewSubPanel(ctx, 0, mBtnSize);
			ImageButton btn;
			btn = createAddModeBtn(mPanelHDR, R.drawable.athentech_icons_cammode_hdr_super,
					R.string.athentech_camera_hdr_super);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchSetCameraMode(C_CM_HDR_Super.class);
				}
			});
			btn = createAddModeBtn(mPanelHDR, R.drawable.athentech_icons_cammode_hdr_realistic,
					R.string.athentech_camera_hdr_realistic);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchSetCameraMode(C_CM_HDR_Realistic.class);
				}
			});

			mPanelHDR.setVisibility(View.GONE);
			addView(mPanelHDR);
		}

		{// btn close
			// The close icon is scaled to 46dip and drawn with CENTER, so it sits unscaled inside
			// the 60dip button. At a density of 2 that is a 92px bitmap in a 120px button, leaving
			// 14px on each side.
			int sizePix = UIProperties.dipToPix(46);
			mBtnClose = new ImageButton(ctx);
			mBtnClose.setBackgroundResource(R.drawable.athentech_cam_btn_mode);
			Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.athentech_icons_cammode_close);
			Bitmap b = Bitmap.createScaledBitmap(b1, sizePix, sizePix, true);
			mBtnClose.setImageBitmap(b);
			mBtnClose.setScaleType(ImageView.ScaleType.CENTER);
			mBtnClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					close();
				}
			});

			addView(mBtnClose);

			// Entries with a null panel are plain buttons that closeAllPanels and layout treat as
			// having no sub-panel.
			settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnClose, null));
		}

		{// burst
			mBtnBurst = new C_ModeButton(ctx, R.drawable.athentech_icons_cammode_burst_high, R.string.athentech_camera_burst);
			mBtnBurst.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchSetCameraMode(C_CM_Burst.class);
				}
			});
			addView(mBtnBurst);
			settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnBurst, null));
		}

		{// panorama
			mBtnPanorama = new C_ModeButton(ctx, R.drawable.athentech_icons_cammode_panorama, R.string.athentech_camera_panorama);
			mBtnPanorama.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchSetCameraMode(C_CM_Panorama.class);
				}
			});

			addView(mBtnPanorama);
			settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnPanorama, null));
		}

		{// hdr
			mBtnHDR = new C_ModeButton(ctx, R.drawable.athentech_icons_cammode_hdr, R.string.athentech_camera_hdr);
			mBtnHDR.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes every other panel (here, the portrait one) before toggling HDR, so
					// the two panels are never toggled open together by these buttons.
					closeAllPanels(mPanelHDR);
					mPanelHDR.openClose();
				}
			});

			addView(mBtnHDR);
			settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnHDR, mPanelHDR));
		}

		{// portrait
			mBtnPortrait = new C_ModeButton(ctx, R.drawable.athentech_icons_cammode_portrait, R.string.athentech_camera_portrait);
			mBtnPortrait.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeAllPanels(mPanelPortrait);
					mPanelPortrait.openClose();
				}
			});

			addView(mBtnPortrait);
			settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnPortrait, mPanelPortrait));
		}

		{// normal
			mBtnNormal = new C_ModeButton(ctx, R.drawable.athentech_icons_cammode_normal, R.string.athentech_camera_normal);
			mBtnNormal.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchSetCameraMode(C_CM_Normal.class);
				}
			});
			addView(mBtnNormal);
			settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnNormal, null));
		}

		{
			// Gets the same background as the mode buttons so it blends in when onLayout shows it
			// at the turn of the stack.
			mBtnDummy = new ImageButton(ctx);
			mBtnDummy.setBackgroundResource(R.drawable.athentech_cam_btn_mode);
			addView(mBtnDummy);
			mBtnDummy.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * close() starts the hide animation first, then the mode is stored in the settings before the
	 * camera view switches to the new mode class.
	 */
	private void dispatchSetCameraMode(Class<? extends C_CamMode> clsz) {
		close();
        mSettings.setCameraMode(clsz);
		mViewCamera.switchCameraMode(clsz);
	}

	/**
	 * Sub-panel buttons get fixed LayoutParams of BTN_SIZE_DIP, which matches mBtnSize, so they
	 * are as large as the main stack buttons.
	 */
	private C_ModeButton createAddModeBtn(ViewGroup parent, int resId, int txtId) {
		C_ModeButton btn = new C_ModeButton(getContext(), resId, txtId);
		ViewGroup.LayoutParams lp;
		int dim = UIProperties.dipToPix(BTN_SIZE_DIP);
		lp = new ViewGroup.LayoutParams(dim, dim);
		parent.addView(btn, lp);
		return btn;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While closed the view is not clickable, so the event is returned unconsumed instead of
		// reaching the click listener that calls close().
		if (!isClickable()) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Closes every sub-panel except the given one; with null, every panel would be closed. Items
	 * without a panel are skipped.
	 */
	private void closeAllPanels(C_ViewSubPanel exception) {
		for (C_ViewSubPanel.SettingsItem item : settingsItems) {
			if (item.subPanel != null && item.subPanel != exception) {
				item.subPanel.close();
			}
		}
	}

	/**
	 * Sums the measured heights of visible items, so it is only meaningful after onMeasure. Six
	 * visible 120px items give 720; with panorama GONE it gives 600. The dummy is not counted, and
	 * the full height is counted even when layout wraps into a row.
	 */
	public int getMenuHeight() {
		int menuHeight = 0;
		for (C_ViewSubPanel.SettingsItem item : settingsItems) {
			if (item.view.getVisibility() == VISIBLE) {
				menuHeight += item.view.getMeasuredHeight();
			}
		}
		return menuHeight;
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		{
			// Hidden at the start of every pass so it only appears when this layout actually
			// overflows.
			mBtnDummy.setVisibility(View.INVISIBLE);
			//TODO better compute the gap
			
			int gap = mBtnClose.getMeasuredWidth();
			gap = mScreenMargin;

			gap = mBtnClose.getMeasuredHeight();
			gap = mScreenMargin;

		}
		// stack the items upward from the bottom right edge; once the next one no longer fits,
		// show the dummy button and continue in a row to the left
		int usedHeight = 0;
		// Pixels to shift items left; it stays 0 while stacking vertically and grows by one item
		// width per item once the stack wraps.
		int xOffsetScrollableMax = 0;
		boolean animate = false;
		// Example with height 500 and 120px items: close, burst and panorama fill tops 380, 260
		// and 140. At HDR usedHeight is 480, and the next item would need 600 > 500. The dummy
		// takes HDR's column slot at top 20, and HDR, portrait and normal then go leftward in a
		// row at top 20.
		for (int i = 0; i < settingsItems.size(); ++i) {
			C_ViewSubPanel.SettingsItem item1 = settingsItems.get(i);
			if (item1.view.getVisibility() != VISIBLE) {
				continue;
			}
			// The used height and the look-ahead for the next visible item are computed only until
			// the wrap; after that every item keeps the same top.
			if (!animate) {
				usedHeight += item1.view.getMeasuredHeight();
				C_ViewSubPanel.SettingsItem next = null;
				for (int j = i + 1; j < settingsItems.size(); ++j) {
					if (settingsItems.get(j).view.getVisibility() == VISIBLE) {
						next = settingsItems.get(j);
						break;
					}
				}
				// The wrap only happens when there is another visible item that would not fit. The
				// last item may end exactly at the top edge without triggering the dummy.
				if (next != null && usedHeight + next.view.getMeasuredHeight() > height) {

					//use dummybutton
					int left = width - mBtnDummy.getMeasuredWidth() - mScreenMargin;
					mBtnDummy.layout(left, height - usedHeight, left + mBtnDummy.getMeasuredWidth(), height - usedHeight + mBtnDummy.getMeasuredHeight());
					mBtnDummy.setVisibility(View.VISIBLE);
					xOffsetScrollableMax += mBtnDummy.getMeasuredWidth();
					animate = true;
				}
			}

			// Each item is right-aligned by its own width, then moved left by the accumulated row
			// offset; in the column part that offset is 0.
			int left = width - item1.view.getMeasuredWidth() - mScreenMargin - xOffsetScrollableMax;
			int top = height - usedHeight;

			item1.view.layout(left, top, left + item1.view.getMeasuredWidth(), top + item1.view.getMeasuredHeight());
			if (item1.subPanel != null) {
				if (!animate) {
					// In the column part, the panel is right-aligned with the margin and shares
					// its button's top, so it extends to the left of the stack.
					item1.subPanel.setOffset(0, 0);
					int x = width - item1.subPanel.getMeasuredWidth() - mScreenMargin - xOffsetScrollableMax;
					item1.subPanel.layout(x, top, x + item1.subPanel.getMeasuredWidth(),
							top + item1.subPanel.getMeasuredHeight());
				} else {
					// In the row part, the panel is placed with its measured width and height
					// swapped, flush to the right edge less the row offset, and setOffset gets (0,
					// 3) instead of (0, 0).
					item1.subPanel.setOffset(0, 3);
					int x = width - item1.subPanel.getMeasuredHeight() - xOffsetScrollableMax;
					item1.subPanel.layout(x, top, x + item1.subPanel.getMeasuredHeight(),
							top + item1.subPanel.getMeasuredWidth());
				}
			}

			if (animate) {
				// Moves the next row item one button width further left.
				xOffsetScrollableMax += item1.view.getMeasuredWidth();
			}

		}

	}

	/**
	 * Places items by orientation code. Case 1 puts the first item at the top-right and the rest
	 * along the bottom, moving left. Case 2 runs a row from the bottom-left toward the right. Case
	 * 3 stacks up from the bottom-right, and case 4 stacks down from the top-right. Any other code
	 * places nothing.
	 */
	protected void onLayout3(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		int left;
		int top;
		switch (mOrientation) {
		case 1:
			top = mScreenMargin;
			left = width - mBtnClose.getMeasuredHeight() - mScreenMargin;
			for (C_ViewSubPanel.SettingsItem item1 : settingsItems) {
				if (item1.view.getVisibility() != VISIBLE) {
					continue;
				}
				item1.view.layout(left, top, left + item1.view.getMeasuredWidth(), top + item1.view.getMeasuredHeight());
				if (item1.subPanel != null) {
					int y = height - mScreenMargin - item1.subPanel.getMeasuredHeight();
					item1.subPanel.layout(left, y, left + item1.subPanel.getMeasuredWidth(), y + item1.subPanel.getMeasuredHeight());
				}
				// After the first item, every later item in case 1 lines up with the bottom edge,
				// one item height further left each time.
				top = height - mScreenMargin - item1.view.getMeasuredHeight();
				left = left - item1.view.getMeasuredHeight();
			}
			break;

		case 2:
			left = mScreenMargin;
			top = height - mBtnClose.getMeasuredWidth() - mScreenMargin;
			for (C_ViewSubPanel.SettingsItem item1 : settingsItems) {
				if (item1.view.getVisibility() != VISIBLE) {
					continue;
				}
				item1.view.layout(left, top, left + item1.view.getMeasuredWidth(), top + item1.view.getMeasuredHeight());
				if (item1.subPanel != null) {
					item1.subPanel.layout(left, top, left + item1.subPanel.getMeasuredWidth(), top + item1.subPanel.getMeasuredHeight());
				}
				left = left + item1.view.getMeasuredHeight();
			}
			break;

		case 3:
			int button = mBtnClose.getMeasuredWidth();

			left = mScreenMargin;
			top = height - mBtnClose.getMeasuredHeight() - mScreenMargin;
			for (C_ViewSubPanel.SettingsItem item1 : settingsItems) {
				// The x position is reset to the close button's right-aligned column on every
				// pass, so all items in case 3 share one column.
				left = width - mBtnClose.getMeasuredWidth() - mScreenMargin;
				if (item1.view.getVisibility() != VISIBLE) {
					continue;
				}
				item1.view.layout(left, top, left + item1.view.getMeasuredWidth(), top + item1.view.getMeasuredHeight());
				if (item1.subPanel != null) {
					int x = width - mScreenMargin - item1.subPanel.getMeasuredWidth();
					item1.subPanel.layout(x, top, x + item1.subPanel.getMeasuredWidth(), top + item1.subPanel.getMeasuredHeight());
				}
				top = top - item1.view.getMeasuredHeight();
			}
			break;

		case 4:
			top = mScreenMargin;
			left = mScreenMargin;
			for (C_ViewSubPanel.SettingsItem item1 : settingsItems) {
				if (item1.view.getVisibility() != VISIBLE) {
					continue;
				}

				int x = width - mScreenMargin - item1.view.getMeasuredWidth();
				item1.view.layout(x, top, x + item1.view.getMeasuredWidth(), top + item1.view.getMeasuredHeight());
				if (item1.subPanel != null) {
					x = width - mScreenMargin - item1.subPanel.getMeasuredWidth();
					item1.subPanel.layout(x, top, x + item1.subPanel.getMeasuredWidth(), top + item1.subPanel.getMeasuredHeight());
				}
				top = top + item1.view.getMeasuredHeight();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size offered by the parent whatever the spec mode, so the overlay covers
		// its whole area.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

		int spec = MeasureSpec.makeMeasureSpec(mBtnSize, MeasureSpec.EXACTLY);
		for (C_ViewSubPanel.SettingsItem item : settingsItems) {
			item.view.measure(spec, spec);
			if (item.subPanel != null) {
				// A spec value of 0 is UNSPECIFIED with size 0, so each panel picks its own size;
				// onLayout then uses that size directly.
				item.subPanel.measure(0, 0);
			}
		}
		// The dummy gets the same exact size as the items so it fills one slot in the column.
		mBtnDummy.measure(spec, spec);
	}

	public void open() {
		// Returns early when already visible, so the animation is not restarted and the session
		// listener is not added a second time by this call.
		if (getVisibility() == VISIBLE) {
			return;
		}

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// clean up: set everything to its original state
				mPanelPortrait.setVisibility(GONE);
				mPanelHDR.setVisibility(GONE);
			}
		};
		AnimationFactory.topDown(View.VISIBLE, mOrientation, listener, this);
		// From here on, taps on empty space reach the click listener and close the overlay.
		setClickable(true);

		//Panorama is not allowed in front camera mode
		AssignedListenerManaged.addListener(this, mSettings.propCamSession(), true, new AssignedListener<ICameraSession>() {
			@Override
			public void assigned(ObservableValue<? extends ICameraSession> observable, ICameraSession oldValue, ICameraSession newValue) {
				// If the session, its preset or its camera is null, the panorama visibility is
				// left as it was. GONE also takes the button out of the layout stack and out of
				// getMenuHeight.
				if (newValue != null && newValue.getCameraPreset() != null && newValue.getCameraPreset().getCamera() != null) {
					if (newValue.getCameraPreset().getCamera().getCategory() == ICameraHAL.CameraCategory.FRONT) {
						mBtnPanorama.setVisibility(GONE);
					} else {
						mBtnPanorama.setVisibility(VISIBLE);
					}
				}
			}
		});

		//burst is not offered in direct camera mode
		if (mIsDirectCamMode) {
			// Nothing in this class sets the burst button visible again, so it stays GONE for this
			// view's lifetime once hidden.
			mBtnBurst.setVisibility(GONE);
		}
	}

	public void close() {
		// Ignored when the overlay is not visible, so the listener is not notified twice.
		if (getVisibility() != VISIBLE) {
			return;
		}

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mListener != null) {
					mListener.onClosed();
				}
				// clean up: set everything to its original state
				mPanelPortrait.setVisibility(GONE);
				mPanelHDR.setVisibility(GONE);
			}
		};
		AnimationFactory.topDown(View.GONE, mOrientation, listener, this);
		// Clickability is dropped at once, so touches during the hide animation are no longer
		// consumed by this view.
		setClickable(false);
	}

	public void setListener(ViewModeListener listener) {
		mListener = listener;
	}

	@TargetApi(11)
	public void onOrientationChanged(int orientation) {
		mOrientation = orientation;
		int rotationAngle = 0;
		switch (orientation) {

		case 1:
			rotationAngle = -90;
			break;
		case 2:
			rotationAngle = 90;
			break;
		case 4:
			rotationAngle = 180;
			break;
		default:
			break;
		}

		if (API.SDK_CURRENT >= 11) {
			mBtnBurst.setRotation(rotationAngle);
			mBtnClose.setRotation(rotationAngle);
			mBtnHDR.setRotation(rotationAngle);
			mBtnNormal.setRotation(rotationAngle);
			mBtnPanorama.setRotation(rotationAngle);
			mBtnPortrait.setRotation(rotationAngle);
		}

		// Lays out the stack again for the new orientation; the dummy is not rotated here.
		requestLayout();

		//adjust rotation of subpanel
		mPanelHDR.onOrientationChanged(mOrientation);
		mPanelPortrait.onOrientationChanged(mOrientation);
	}

	/**
	 * Builds tooltips from the buttons' current positions, so it must run after layout; if a
	 * button has not been laid out yet, its hotspot falls at the origin. Each hotspot is the
	 * button's centre: a button at left 600, width 120, bottom 500 and height 120 gives the point
	 * (660, 440).
	 */
	public void addTooltips(List<Tooltip> ttList) {
		Context ctx = mBtnBurst.getContext();

		ctx.getString(R.string.athentech_camera_tooltip_swipe);

		String txt;
		Point eye;
		Point dist;
		TTMultipleHotSpot tt;

		txt = ctx.getString(R.string.athentech_camera_mode_tooltip_open_eyes_and_smiles);
		eye = new Point(mBtnPortrait.getLeft() + (mBtnPortrait.getWidth() / 2), mBtnPortrait.getBottom() - (mBtnPortrait.getHeight() / 2));
		// The portrait offset scales with the overlay width: for a 1080px-wide overlay, x is -360,
		// and y is the pixel size of -30dip.
		dist = new Point(-getWidth() / 3, UIProperties.dipToPix(-30));

		tt = new TTMultipleHotSpot(txt, dist, eye, false, true);
		ttList.add(tt);

		txt = ctx.getString(R.string.athentech_camera_mode_tooltip_hdr);
		eye = new Point(mBtnHDR.getLeft() + (mBtnHDR.getWidth() / 2), mBtnHDR.getBottom() - (mBtnHDR.getHeight() / 2));
		// The HDR offset is two thirds of the width to the left: -720 for a 1080px-wide overlay,
		// with no vertical shift.
		dist = new Point(-2 * getWidth() / 3, 0);

		tt = new TTMultipleHotSpot(txt, dist, eye, true, true);
		ttList.add(tt);

		txt = ctx.getString(R.string.athentech_camera_mode_tooltip_panorama);
		eye = new Point(mBtnPanorama.getLeft() + (mBtnPanorama.getWidth() / 2), mBtnPanorama.getBottom() - (mBtnPanorama.getHeight() / 2));
		// The panorama and burst offsets are fixed dip values rather than fractions of the width.
		dist = new Point(UIProperties.dipToPix(-160), UIProperties.dipToPix(20));

		tt = new TTMultipleHotSpot(txt, dist, eye, false, true);
		ttList.add(tt);

		txt = ctx.getString(R.string.athentech_camera_mode_tooltip_burst);
		eye = new Point(mBtnBurst.getLeft() + (mBtnBurst.getWidth() / 2), mBtnBurst.getBottom() - (mBtnBurst.getHeight() / 2));
		dist = new Point(UIProperties.dipToPix(-140), UIProperties.dipToPix(32));

		tt = new TTMultipleHotSpot(txt, dist, eye, false, true);
		ttList.add(tt);
	}

}
