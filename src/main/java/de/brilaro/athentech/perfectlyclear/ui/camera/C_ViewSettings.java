/*
 * Shows an overlay of camera setting buttons (close, more settings, timer, flash, camera switch,
 * focus, motion, grid) whose pop-out sub-panels list the other choices, and writes a user's pick
 * back to C_Settings or the current ICameraSession. The constructor builds the buttons and records
 * each with its optional sub-panel in settingsItems. It also subscribes to observable settings, so
 * icons, panel contents and button visibility are rebuilt whenever a timer, focus, flash, grid,
 * motion or camera-mode value changes. onMeasure forces each button to a fixed square, and
 * onLayout then places the visible ones in settingsItems order along an edge chosen by
 * mOrientation, wrapping into a row when they do not fit. open and close run AnimationFactory,
 * report to the ViewSettingsListener and toggle clickability, so touches fall through once closing
 * starts.
 */
package de.brilaro.athentech.perfectlyclear.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;

import de.brilaro.android.camera.ICameraHAL.FlashMode;
import de.brilaro.android.camera.ICameraHAL.FocusMode;
import de.brilaro.android.camera.ICameraSession;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.views.destroyable.ViewGroupDestroyable;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.camera.C_Settings;
import de.brilaro.athentech.perfectlyclear.camera.C_Settings.GridMode;
import de.brilaro.athentech.perfectlyclear.camera.C_Settings.TimerMode;
import de.brilaro.athentech.perfectlyclear.ui.tooltip.TTMultipleHotSpot;
import de.brilaro.athentech.perfectlyclear.ui.tooltip.Tooltip;
import de.brilaro.core.beans.property.AssignedListener;
import de.brilaro.core.beans.property.AssignedListenerManaged;
import de.brilaro.core.beans.property.ChangeEvent;
import de.brilaro.core.beans.property.ChangedListener;
import de.brilaro.core.beans.property.ChangedListenerManaged;
import de.brilaro.core.beans.property.ObservableValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Passed as the owner, the first argument, to each AssignedListenerManaged and
 * ChangedListenerManaged registration made by this class.
 */
public class C_ViewSettings extends ViewGroupDestroyable {
	/**
	 * Marker tag for grid sub-panel buttons; onLayout compares tags with equals, which for a plain
	 * Object is identity, to choose rotated or upright backgrounds. Grid buttons other than
	 * HORIZON and GOLDEN_MEAN get this one.
	 */
	public static final Object rationaIsNeeded = new Object();
	/**
	 * Tag for the GOLDEN_MEAN grid button, which has its own upright and rotated backgrounds; the
	 * HORIZON button gets no tag, so its background is never swapped.
	 */
	public static final Object rationaIsNeededAndIsGoldenMeanIcon = new Object();

	/**
	 * Callbacks from this view: onClose when close starts, onClosed when its animation ends,
	 * onOpen from open, onSwitchCamera from the camera-switch button, and showSettingsMenu(true)
	 * from the more-settings button.
	 */
	public interface ViewSettingsListener {

		void onOpen();

		void onClose();

		void onClosed();

		void onSwitchCamera();

		void showSettingsMenu(boolean record);

	}

	/**
	 * May stay null; each call site checks it before use.
	 */
	private ViewSettingsListener mListener;

	private Context mContext;
	private C_Settings mSettings;
	/**
	 * Orientation code; onLayout positions children only for 1 and 3, obtainRotation maps 1 to 4
	 * to degrees, and the value is also handed to AnimationFactory.
	 */
	private int mOrientation;
	/**
	 * Extra pixels added to each button's width, height and step in onLayout; it is 0 unless the
	 * visible buttons overflow the height, and is recomputed on each layout pass.
	 */
	private int offset = 0;

	/**
	 * Edge length in pixels of each settings button, used as an EXACTLY measure spec in onMeasure
	 * and as the layout size of sub-panel buttons.
	 */
	private int mBtnSize;
	private int mScreenMargin;

	/**
	 * Square size that icon bitmaps are scaled to, smaller than mBtnSize, so the icon sits centred
	 * inside the button background.
	 */
	private int mSizeDesktopBtnIcon;
	/**
	 * mBtnDummy is a child but not in settingsItems, so it never counts as a visible item;
	 * onMeasure sizes it separately, and onLayout shows it only as the corner slot when buttons
	 * wrap.
	 */
	private ImageButton
			mBtnDummy,
			mBtnClose, mBtnMoreSettings,
			mBtnTimer,
			mBtnFlash,
			mBtnSwitchCam,
			mBtnFocusMode,
			mBtnMotion,
			mBtnGrid;

	/**
	 * Pop-out panels, one per button that offers alternatives; the setUp methods empty them and
	 * rebuild their children from scratch.
	 */
	private C_ViewSubPanel
			mPanelTimer,
			mPanelFlashMode,
			mPanelFocusMode,
			mPanelGridMode;

	/**
	 * Ordered buttons with optional sub-panels; this order is the on-screen order in onLayout, and
	 * only children listed here, plus the dummy, are measured and laid out.
	 */
	private ArrayList<C_ViewSubPanel.SettingsItem> settingsItems = new ArrayList<C_ViewSubPanel.SettingsItem>();

	public C_ViewSettings(Context context, int mOrientation, C_Settings settings) {
		super(context);

		mSettings = settings;
		mContext = context;
		this.mOrientation = mOrientation;

		// Only the close icon is scaled to 46dp; the other buttons use mSizeDesktopBtnIcon.
		final int sizePanelMore = UIProperties.dipToPix(46);
		mBtnSize = UIProperties.dipToPix(48);
		mScreenMargin = UIProperties.dipToPix(2);
		mSizeDesktopBtnIcon = UIProperties.dipToPix(36);

		// Tapping the overlay outside any button closes it.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		// Added as a hidden child up front, so onLayout can later position and show it without
		// changing the child list.
		mBtnDummy = new ImageButton(mContext);
		mBtnDummy.setBackgroundResource(R.drawable.athentech_cam_btn_mode);
		addView(mBtnDummy);
		mBtnDummy.setVisibility(View.GONE);

		// Built by hand instead of with createAddButton, so it can use the mode background and the
		// larger close icon.
		mBtnClose = new ImageButton(mContext);
		mBtnClose.setBackgroundResource(R.drawable.athentech_cam_btn_mode);
		mBtnClose.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.athentech_icons_cammode_close), sizePanelMore, sizePanelMore, true));
		mBtnClose.setScaleType(ScaleType.CENTER);
		mBtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close();
			}
		});
		addView(mBtnClose);
		settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnClose, null));

		mBtnMoreSettings = createAddButton(R.drawable.athentech_icons_options);
		mBtnMoreSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The overlay closes before the listener is asked to show the full settings menu.
				close();
				if (mListener != null)
					mListener.showSettingsMenu(true);
			}
		});
		settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnMoreSettings, null));


		mPanelTimer = new C_ViewSubPanel(context, 2, mBtnSize);
		addView(mPanelTimer);
		mBtnTimer = createAddButton(R.drawable.athentech_icons_timer_zero);
		mBtnTimer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Closing every other panel first keeps at most one panel open through these
				// buttons.
				closeAllPanels(mPanelTimer);

				mPanelTimer.openClose();
			}

		});
		// Rebuilds the timer panel whenever a timer mode is assigned, so the chosen mode drops out
		// of the choices and the button icon follows it.
		AssignedListenerManaged.addListener(this, mSettings.propSelectedTimerMode(), new AssignedListener<TimerMode>() {
			@Override
			public void assigned(ObservableValue<? extends TimerMode> arg0, TimerMode arg1, TimerMode newTimerMode) {
				setUpTimerMode(newTimerMode);
			}
		});
		// Fills the panel and icon from the current selection during construction.
		setUpTimerMode(mSettings.getSelectedTimerMode());
		settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnTimer, mPanelTimer));


		mPanelFlashMode = new C_ViewSubPanel(mContext, 2, mBtnSize);
		mPanelFlashMode.setVisibility(View.GONE);
		addView(mPanelFlashMode);
		mBtnFlash = createAddButton(R.drawable.athentech_icons_flash_off);
		mBtnFlash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				closeAllPanels(mPanelFlashMode);

				mPanelFlashMode.openClose();
			}
		});
		settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnFlash, mPanelFlashMode));


		mBtnSwitchCam = createAddButton(R.drawable.athentech_icons_backcam);
		mBtnSwitchCam.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera is switched, and the overlay closed, only when a listener exists;
				// without one the tap does nothing.
				if (mListener != null) {
					mListener.onSwitchCamera();
					close();
				}
			}
		});
		settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnSwitchCam, null));

		mPanelFocusMode = new C_ViewSubPanel(mContext, 2, mBtnSize);
		mPanelFocusMode.setVisibility(View.GONE);
		addView(mPanelFocusMode);
		mBtnFocusMode = createAddButton(R.drawable.athentech_icons_focus_auto);
		mBtnFocusMode.setAdjustViewBounds(true);
		mBtnFocusMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				closeAllPanels(mPanelFocusMode);
				mPanelFocusMode.openClose();
			}
		});
		// Each assigned session gets fresh focus and flash menus, plus listeners on its own focus
		// and flash properties, so the menus follow changes made directly on the session.
		AssignedListenerManaged.addListener(this, mSettings.propCamSession(), new AssignedListener<ICameraSession>() {
			@Override
			public void assigned(ObservableValue<? extends ICameraSession> arg0, ICameraSession arg1, final ICameraSession newSession) {


				// A null session leaves the menus as they are.
				if (newSession == null) return;

				setUpFocusModeMenu(newSession.getFocusMode());
				AssignedListenerManaged.addListener(C_ViewSettings.this, newSession.propFocusMode(), new AssignedListener<FocusMode>() {
					@Override
					public void assigned(ObservableValue<? extends FocusMode> arg0, FocusMode arg1, FocusMode newFocusMode) {
						setUpFocusModeMenu(newFocusMode);
					}
				});

				setUpFlashModeMenu(newSession.getFlashMode());
				AssignedListenerManaged.addListener(C_ViewSettings.this, newSession.propFlashMode(), new AssignedListener<FlashMode>() {
					@Override
					public void assigned(ObservableValue<? extends FlashMode> arg0, FlashMode arg1, FlashMode newFlashMode) {
						setUpFlashModeMenu(newFlashMode);
					}
				});


				// Hides the switch button once a session exists if fewer than two cameras are
				// reported.
				if (mSettings.getCountOfCameras() < 2) mBtnSwitchCam.setVisibility(View.GONE);
			}

		});
		settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnFocusMode, mPanelFocusMode));

		// Reads the current value from mSettings instead of the listener arguments, then redraws
		// the motion icon.
		AssignedListenerManaged.addListener(this, mSettings.propEnabledMotionMode(), new AssignedListener<Boolean>() {
			@Override
			public void assigned(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				refreshDesktopButton(mBtnMotion, motionModeToIcon(mSettings.getEnabledMotionMode()));
			}

		});
		mBtnMotion = createAddButton(motionModeToIcon(mSettings.getEnabledMotionMode()));
		mBtnMotion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// One tap flips motion mode and closes; the property listener above then swaps the
				// icon.
				mSettings.toggleMotionMode();

				close();

			}
		});
		settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnMotion, null));


		mPanelGridMode = new C_ViewSubPanel(mContext, 2, mBtnSize);
		mPanelGridMode.setVisibility(View.GONE);
		addView(mPanelGridMode);
		// The grid button uses athentech_grid_button as its background instead of the default.
		mBtnGrid = createAddButton(R.drawable.athentech_icons_grid_off, mSizeDesktopBtnIcon, R.drawable.athentech_grid_button);
		mBtnGrid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				closeAllPanels(mPanelGridMode);
				mPanelGridMode.openClose();
			}
		});
		// Several grid modes can be enabled at once, so any list change rebuilds the panel and
		// refreshes the on and off icons while the panel stays open.
		ChangedListenerManaged.addListener(this, mSettings.propEnabledGridModes(), new ChangedListener<ArrayList<GridMode>, Void>() {
			@Override
			public void changed(ChangeEvent<ArrayList<GridMode>, Void> arg0) {
				// Unchecked cast of the observable's value to the list type setUpGridModeMenu
				// takes.
				ArrayList<GridMode> newArray = (ArrayList<GridMode>) arg0.getObservable().getValue();
				setUpGridModeMenu(newArray);
			}
		});
		setUpGridModeMenu(mSettings.getEnabledGridModes());
		settingsItems.add(new C_ViewSubPanel.SettingsItem(mBtnGrid, mPanelGridMode));

		// On each camera-mode assignment the focus and flash menus are rebuilt, since
		// setUpFlashModeMenu depends on the selected mode, and button visibility is set per mode.
		AssignedListenerManaged.addListener(this, mSettings.propertySelectedCamMode(), true, new AssignedListener<Class<? extends C_CamMode>>() {
			@Override
			public void assigned(ObservableValue<? extends Class<? extends C_CamMode>> arg0, Class<? extends C_CamMode> arg1, Class<? extends C_CamMode> arg2) {

				// Without a session there are no focus or flash modes to read, so those menus are
				// left unchanged.
				if (mSettings.getCamSession() != null) {
					setUpFocusModeMenu(mSettings.getCamSession().getFocusMode());
					setUpFlashModeMenu(mSettings.getCamSession().getFlashMode());
				}
				// Panorama, or fewer than two cameras, hides the switch button; otherwise it is
				// shown.
				if (C_CM_Panorama.class.equals(arg2) || mSettings.getCountOfCameras() < 2) {
					mBtnSwitchCam.setVisibility(View.GONE);
				} else {
					mBtnSwitchCam.setVisibility(View.VISIBLE);
				}
				// The motion toggle is hidden in Panorama and Burst.
				if (C_CM_Panorama.class.equals(arg2) || C_CM_Burst.class.equals(arg2)) {
					mBtnMotion.setVisibility(View.GONE);
				} else {
					mBtnMotion.setVisibility(View.VISIBLE);
				}
				// The timer is hidden in Panorama and the three C_CM_Portrait modes.
				if (C_CM_Panorama.class.equals(arg2) ||
						C_CM_Portrait_Smile.class.equals(arg2) ||
						C_CM_Portrait_Blink.class.equals(arg2) ||
						C_CM_Portrait_BlinkSmile.class.equals(arg2)) {
					mBtnTimer.setVisibility(View.GONE);
				} else {
					mBtnTimer.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Rebuilds the timer panel with one button per TimerMode except the selected one. With TIMER_2
	 * selected, the panel gets buttons such as Off and TIMER_10, and a tap assigns that mode and
	 * closes the overlay.
	 */
	public void setUpTimerMode(final TimerMode selectedTimerMode) {

		mPanelTimer.removeAllViews();
		for (TimerMode tm : TimerMode.values()) {
			if (tm != selectedTimerMode) {
				final ImageButton btn = createDesktopButton(mSizeDesktopBtnIcon, R.drawable.athentech_cam_btn, timerModeToIcon(tm));
				// The ordinal is stored as the view id, so the shared click code can map the
				// tapped view back through TimerMode.values().
				btn.setId(tm.ordinal());
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						TimerMode mode = TimerMode.values()[arg0.getId()];
						mSettings.setSelectedTimerMode(mode);

						close();
					}
				});

				mPanelTimer.addView(btn, new ViewGroup.LayoutParams(mBtnSize, mBtnSize));
				// Runs once per added button and redraws the main timer icon from the value held
				// in mSettings.
				refreshDesktopButton(mBtnTimer, timerModeToIcon(mSettings.getSelectedTimerMode()));
			}
		}

	}

	/**
	 * Rebuilds the focus panel from the supported modes, leaving out modes without an icon, the
	 * selected mode, MANUAL, and AUTO when CONTINOUS_PICTURE is also supported. Example: AUTO,
	 * CONTINOUS_PICTURE, MACRO and INFINITY with CONTINOUS_PICTURE selected give MACRO and
	 * INFINITY, two children, so the focus button shows. AUTO and MACRO with AUTO selected give
	 * one child, which hides it.
	 */
	protected void setUpFocusModeMenu(final FocusMode selectedFocusMode) {
		mPanelFocusMode.removeAllViews();
		final List<FocusMode> availableFocusModes = mSettings.getSupportedFocusModes();

		//Checks if we have continuous focus mode
		boolean skipAuto = false;
		// AUTO and CONTINOUS_PICTURE share one icon in focusModeToIcon, so offering both would
		// show two identical buttons.
		if (availableFocusModes.contains(FocusMode.CONTINOUS_PICTURE))
			if (availableFocusModes.contains(FocusMode.AUTO)) skipAuto = true;

		int icon;
		for (final FocusMode fm : availableFocusModes) {

			if (skipAuto && fm == FocusMode.AUTO) continue;

			icon = focusModeToIcon(fm);

			if (icon == -1 || fm == selectedFocusMode || fm == FocusMode.MANUAL) continue;

			final ImageButton btn = createDesktopButton(mSizeDesktopBtnIcon, R.drawable.athentech_cam_btn, icon);
			btn.setId(fm.ordinal());
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					FocusMode mode = FocusMode.values()[arg0.getId()];
					// Writes the choice straight to the current camera session; a non-MANUAL pick
					// also clears the auto-exposure lock.
					mSettings.getCamSession().setFocusMode(mode);

					if (mode != FocusMode.MANUAL) {
						mSettings.getCamSession().setAutoExposureLock(false);
					}
					close();
				}
			});

			mPanelFocusMode.addView(btn, new ViewGroup.LayoutParams(mBtnSize, mBtnSize));

		}
		// A null or icon-less selection maps to -1, which hides the button here; the next line
		// then sets visibility again from the child count.
		refreshDesktopButton(mBtnFocusMode, focusModeToIcon(selectedFocusMode));
		// The button is shown only when the panel offers at least two alternatives.
		mBtnFocusMode.setVisibility(mPanelFocusMode.getChildCount() > 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rebuilds the flash panel from the supported modes, skipping modes without an icon and the
	 * selected one; in Panorama, Burst or any HDR class no buttons are added. Example: OFF, ON and
	 * AUTO with OFF selected give ON and AUTO in a normal mode, but none in Burst, which hides the
	 * flash button.
	 */
	private void setUpFlashModeMenu(final FlashMode selectedFlashMode) {

		mPanelFlashMode.removeAllViews();
		Class<? extends C_CamMode> selectedCameraMode = mSettings.getSelectedCameraMode();
		for (FlashMode fm : mSettings.getSupportedFlashModes()) {
			int icon = flashModeToIcon(fm);
			if (icon != -1 && selectedFlashMode != fm) {
				// isAssignableFrom matches C_CM_HDR and all its subclasses, while Panorama and
				// Burst must match exactly.
				if (!C_CM_Panorama.class.equals(selectedCameraMode) && !C_CM_Burst.class.equals(selectedCameraMode) && !C_CM_HDR.class.isAssignableFrom(selectedCameraMode)) {

					final ImageButton btn = createDesktopButton(mSizeDesktopBtnIcon, R.drawable.athentech_cam_btn, icon);
					btn.setId(fm.ordinal());
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The view id holds the flash mode ordinal set above, and the mode
							// goes straight to the camera session.
							mSettings.getCamSession().setFlashMode(FlashMode.values()[arg0.getId()]);

							close();
						}
					});

					mPanelFlashMode.addView(btn, new ViewGroup.LayoutParams(mBtnSize, mBtnSize));
				}

			}
		}

		refreshDesktopButton(mBtnFlash, flashModeToIcon(selectedFlashMode));
		// Runs after the icon refresh, so the child count, not the icon, decides the final
		// visibility.
		mBtnFlash.setVisibility(mPanelFlashMode.getChildCount() > 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rebuilds the grid panel with a button for every GridMode, enabled ones included; enabled
	 * modes use the green icon. A tap toggles that mode in mSettings without closing, and the list
	 * listener in the constructor then rebuilds the panel with the new icons.
	 */
	private void setUpGridModeMenu(final ArrayList<GridMode> enabledGridModes) {

		mPanelGridMode.removeAllViews();

		for (GridMode gm : GridMode.values()) {
			ImageButton btn;
			if (gm == GridMode.HORIZON) {
				// HORIZON is offered only when a gyroscope is reported available.
				if (!C_SensorController.isGyroAvailable()) continue;
				btn = createDesktopButton(mSizeDesktopBtnIcon, R.drawable.athentech_grid_button, gridModeToIcon(gm, enabledGridModes));
			} else if (gm == GridMode.GOLDEN_MEAN) {
				btn = createDesktopButton(mSizeDesktopBtnIcon, R.drawable.athentech_grid_tbr_button, gridModeToIcon(gm, enabledGridModes));
				// The tag tells onLayout which grid buttons need a background swap when the panel
				// is laid out sideways.
				btn.setTag(rationaIsNeededAndIsGoldenMeanIcon);
			} else {
				btn = createDesktopButton(mSizeDesktopBtnIcon, R.drawable.athentech_grid_open_sides_button, gridModeToIcon(gm, enabledGridModes));
				btn.setTag(rationaIsNeeded);
			}

			btn.setId(gm.ordinal());
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					GridMode mode = GridMode.values()[arg0.getId()];

					// Toggle: an enabled mode is disabled, and a disabled one is enabled.
					boolean foundMode = mSettings.getEnabledGridModes().contains(mode);

					mSettings.setGridModeEnabled(mode, !foundMode);
				}
			});


			mPanelGridMode.addView(btn, new ViewGroup.LayoutParams(mBtnSize, mBtnSize));
		}

	}

	/**
	 * Maps a flash mode to its icon, or to -1 for null or any mode without one; callers treat -1
	 * as skip this mode or hide the button.
	 */
	public static int flashModeToIcon(FlashMode fm) {

		if (fm == null) return -1;
		switch (fm) {
			case OFF:
				return R.drawable.athentech_icons_flash_off;
			case ON:
				return R.drawable.athentech_icons_flash_on;
			case AUTO:
				return R.drawable.athentech_icons_flash_auto;
			default:
				return -1;
		}

	}

	/**
	 * Picks the plain or green icon for a grid mode by whether it is in enabledGridModes; unlisted
	 * modes get the grid-off icon either way, and null gives -1.
	 */
	private int gridModeToIcon(GridMode gridMode, ArrayList<GridMode> enabledGridModes) {

		if (gridMode == null) return -1;

		boolean enabled = enabledGridModes.contains(gridMode);

		if (!enabled) {
			switch (gridMode) {
				case GOLDEN_MEAN:
					return R.drawable.athentech_icons_grid_golden_mean;
				case RULE_OF_THIRDS:
					return R.drawable.athentech_icons_grid_menu;
				case SQUERE:
					return R.drawable.athentech_icons_grid_squere;
				case HORIZON:
					return R.drawable.athentech_icons_grid_horizon;
				default:
					return R.drawable.athentech_icons_grid_off;
			}
		} else {
			switch (gridMode) {
				case GOLDEN_MEAN:
					return R.drawable.athentech_icons_grid_golden_mean_green;
				case RULE_OF_THIRDS:
					return R.drawable.athentech_icons_grid_menu_green;
				case SQUERE:
					return R.drawable.athentech_icons_grid_squere_green;
				case HORIZON:
					return R.drawable.athentech_icons_grid_horizon_green;
				default:
					return R.drawable.athentech_icons_grid_off;
			}
		}
	}

	/**
	 * Maps a focus mode to its icon, or to -1 for null and unlisted modes; AUTO and
	 * CONTINOUS_PICTURE share the same icon.
	 */
	public static int focusModeToIcon(FocusMode fm) {
		if (fm == null) return -1;
		switch (fm) {
			case MANUAL:
				return R.drawable.athentech_icons_focus_manuel;
			case INFINITY:
				return R.drawable.athentech_icons_focus_telefoto;
			case MACRO:
				return R.drawable.athentech_icons_focus_macro;
			case AUTO:
				return R.drawable.athentech_icons_focus_auto;
			case CONTINOUS_PICTURE:
				return R.drawable.athentech_icons_focus_auto;

			default:
				return -1;
		}

	}

	/**
	 * Builds a top-level settings button with the default icon size and background; it is added as
	 * a child but still needs a settingsItems entry to be measured and laid out.
	 */
	private ImageButton createAddButton(int icon) {
		return createAddButton(icon, mSizeDesktopBtnIcon, R.drawable.athentech_cam_btn);
	}

	private ImageButton createAddButton(int icon, int sizeBtnIcon, int background) {
		ImageButton btn = createDesktopButton(sizeBtnIcon, background, icon);

		this.addView(btn);
		return btn;
	}

	/**
	 * Creates a detached button whose icon resource is decoded, scaled to a sizeBtnIcon square and
	 * centred without further scaling; the caller decides where to add it.
	 */
	private ImageButton createDesktopButton(int sizeBtnIcon, int background, int imgResource) {
		ImageButton btn = new ImageButton(getContext());
		btn.setBackgroundResource(background);
		btn.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), imgResource), sizeBtnIcon, sizeBtnIcon, true));
		btn.setScaleType(ScaleType.CENTER);

		return btn;

	}

	/**
	 * Replaces a button's icon and resets its background to athentech_cam_btn, or hides the button
	 * when newIcon is -1; it never makes a hidden button visible again.
	 */
	private void refreshDesktopButton(ImageButton btn, int newIcon) {
		if (newIcon == -1) btn.setVisibility(View.GONE);
		else {
			int sizeBtnIcon = mSizeDesktopBtnIcon;

			btn.setBackgroundResource(R.drawable.athentech_cam_btn);

			btn.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), newIcon), sizeBtnIcon, sizeBtnIcon, true));
			btn.setScaleType(ScaleType.CENTER);
			// postInvalidate queues a redraw through the event loop instead of drawing right away.
			btn.postInvalidate();
		}
	}


	/**
	 * open and close toggle clickability, so after close starts the overlay stops consuming
	 * touches and they reach the views beneath it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isClickable()) return false;

		return super.onTouchEvent(event);
	}


	/**
	 * Places visible items in settingsItems order. If they fit, they form one line; otherwise
	 * numItemsShowInOneLine is the largest count whose height stays strictly below resHeight, and
	 * the leftover pixels become offset. Example: mBtnSize 96, margin 4 and h 500 give resHeight
	 * 492; eight visible items need 768, five fit in 480, and offset is 12 / 5 = 2 by integer
	 * division.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();

		int numItemsShowInOneLine = 0;
		int resHeight = h - mScreenMargin * 2;
		int currentStartPos = 1;

		int visibleMenuItems = 0;
		// Only VISIBLE items count; GONE buttons take no slot.
		for (C_ViewSubPanel.SettingsItem si : settingsItems) if (si.view.getVisibility() == View.VISIBLE) visibleMenuItems++;

		boolean havetoHide = false;
		if (visibleMenuItems * mBtnSize > resHeight) {
			havetoHide = true;
		}

		if (havetoHide) {

			int screensFilled = 0;
			int paddingNeed = 0;

			// The comparison is strict, so when buttons fill resHeight exactly the count is one
			// fewer: 480 with 96-pixel buttons gives 4, not 5.
			while (screensFilled + mBtnSize < resHeight) {

				screensFilled += mBtnSize;
				numItemsShowInOneLine++;
			}
			paddingNeed = resHeight - screensFilled;
			paddingNeed = paddingNeed / numItemsShowInOneLine;
			offset = paddingNeed;
			// The dummy becomes the corner slot where the orientation 3 column turns into a row.
			mBtnDummy.setVisibility(View.VISIBLE);
		} else {
			offset = 0;
			mBtnDummy.setVisibility(View.GONE);
		}

		//show the objects and the sub-panel
		int currentPosX;
		int currentPosY;
		switch (mOrientation) {
			// Orientation 1: items run right to left along the bottom edge, each ending
			// mScreenMargin above the bottom; a sub-panel shares its button's x and is
			// bottom-aligned the same way.
			case 1:
				// The start uses the switch button's measured height; onMeasure gives every item
				// the same mBtnSize square, even GONE ones, so any item gives this value.
				currentPosX = w - (mBtnSwitchCam.getMeasuredHeight() + offset + mScreenMargin);
				currentPosY = h - (mBtnSwitchCam.getMeasuredHeight() + offset + mScreenMargin);

				for (C_ViewSubPanel.SettingsItem si : settingsItems) {
					if (si.view.getVisibility() != View.VISIBLE) continue;

					si.view.layout(currentPosX, currentPosY, currentPosX + si.view.getMeasuredWidth() + offset,
							currentPosY + si.view.getMeasuredHeight() + offset);

					if (si.subPanel != null) {
						si.subPanel.layout(currentPosX, h - (si.subPanel.getMeasuredHeight() + offset + mScreenMargin), currentPosX + si.subPanel.getMeasuredWidth() + offset,
								h - (si.subPanel.getMeasuredHeight() + offset + mScreenMargin) + si.subPanel.getMeasuredHeight() + offset);
					}

					// Each step moves one button plus offset to the left.
					currentPosY = h - (si.view.getMeasuredHeight() + offset + mScreenMargin);
					currentPosX = currentPosX - si.view.getMeasuredHeight() - offset;
				}
				break;
			// Orientation 3: items stack upward from the bottom-left. currentStartPos starts at 1
			// and is raised before each visible item, so the k-th visible item has the value k +
			// 1.
			case 3:
				currentPosX = mScreenMargin;
				currentPosY = h - (mBtnSize + offset + mScreenMargin);

				for (C_ViewSubPanel.SettingsItem si : settingsItems) {

					if (si.view.getVisibility() != View.VISIBLE) continue;
					currentStartPos++;

					si.view.layout(currentPosX, currentPosY, currentPosX + si.view.getMeasuredWidth() + offset,
							currentPosY + si.view.getMeasuredHeight() + offset);

					// Wrap point, reached only on overflow, where this item is the last in the
					// column. The dummy fills the slot above it, and x moves one button right to
					// start the row. Example: with numItemsShowInOneLine 5 and eight visible
					// items, items one to four form the column, the dummy takes slot five, and
					// items five to eight run rightward along the dummy's row.
					if (currentStartPos == numItemsShowInOneLine && numItemsShowInOneLine != 0) {

						if (si.subPanel != null) {
							si.subPanel.setOffset(offset, 2);
							si.subPanel.layout(currentPosX, currentPosY, currentPosX + si.subPanel.getMeasuredWidth() + offset,
									currentPosY + si.subPanel.getMeasuredHeight() + offset);
						}

						currentPosY = currentPosY - si.view.getMeasuredHeight() - offset;
						mBtnDummy.layout(currentPosX, currentPosY, currentPosX + mBtnClose.getMeasuredWidth() + offset,
								currentPosY + mBtnClose.getMeasuredHeight() + offset);

						currentPosX = currentPosX + mBtnSwitchCam.getMeasuredWidth() + offset;

					} else if (currentStartPos > numItemsShowInOneLine && numItemsShowInOneLine != 0) {

						// Items past the wrap point run rightward along that row. Their panels are
						// laid out with width and height swapped, with 3 passed to setOffset, and
						// tagged grid buttons get rotated backgrounds.
						if (si.subPanel != null) {
							for (int i = 0; i < si.subPanel.getChildCount(); i++) {
								if (rationaIsNeeded.equals(si.subPanel.getChildAt(i).getTag()))
									si.subPanel.getChildAt(i).setBackgroundResource(R.drawable.athentech_grid_open_sides_button_rotate);

								if (rationaIsNeededAndIsGoldenMeanIcon.equals(si.subPanel.getChildAt(i).getTag()))
									si.subPanel.getChildAt(i).setBackgroundResource(R.drawable.athentech_grid_open_tbr_rotate);
							}

							si.subPanel.setOffset(offset, 3);
							si.subPanel.layout(currentPosX, currentPosY, currentPosX + si.subPanel.getMeasuredHeight() + offset,
									currentPosY + si.subPanel.getMeasuredWidth() + offset);
						}

						currentPosX = currentPosX + mBtnSwitchCam.getMeasuredWidth() + offset;

					} else {

						// Column items, which is all of them when nothing overflows: tagged grid
						// buttons get their upright backgrounds back, because an earlier layout
						// may have rotated them.
						if (si.subPanel != null) {
							for (int i = 0; i < si.subPanel.getChildCount(); i++) {
								if (rationaIsNeeded.equals(si.subPanel.getChildAt(i).getTag()))
									si.subPanel.getChildAt(i).setBackgroundResource(R.drawable.athentech_grid_open_sides_button);

								if (rationaIsNeededAndIsGoldenMeanIcon.equals(si.subPanel.getChildAt(i).getTag()))
									si.subPanel.getChildAt(i).setBackgroundResource(R.drawable.athentech_grid_tbr_button);
							}

							si.subPanel.setOffset(offset, 2);
							si.subPanel.layout(currentPosX, currentPosY, currentPosX + si.subPanel.getMeasuredWidth() + offset,
									currentPosY + si.subPanel.getMeasuredHeight() + offset);
						}

						currentPosY = currentPosY - si.view.getMeasuredHeight() - offset;
					}
				}
				break;
		}
	}

	/**
	 * Claims the full size offered by the parent and forces each settings button and the dummy to
	 * an mBtnSize square. Sub-panels are measured with spec 0, which is UNSPECIFIED with size 0,
	 * so they take their own preferred size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// should kickoff the layout measure calls to the children
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(widthSize, heightSize);

		int measureMode = MeasureSpec.makeMeasureSpec(mBtnSize, MeasureSpec.EXACTLY);
		for (C_ViewSubPanel.SettingsItem si : settingsItems) {
			si.view.measure(measureMode, measureMode);
			if (si.subPanel != null) si.subPanel.measure(0, 0);
		}
		mBtnDummy.measure(measureMode, measureMode);
	}

	public void setListener(ViewSettingsListener listener) {
		mListener = listener;
	}

	/**
	 * Does nothing unless visible. Calls onClose, hands View.GONE and a listener to
	 * AnimationFactory.topDown, and drops clickability at once; onClosed and hiding all panels
	 * wait for the animation's end.
	 */
	public void close() {
		if (getVisibility() != View.VISIBLE) return;

		AnimationListener aniListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mListener != null) mListener.onClosed();
				hideAllPanels();
			}
		};
		if (mListener != null) mListener.onClose();
		AnimationFactory.topDown(View.GONE, mOrientation, aniListener, this);
		setClickable(false);
	}

	/**
	 * Does nothing if already visible. Collapses every sub-panel so the overlay opens with none
	 * expanded, then calls onOpen and becomes clickable so touches are consumed again.
	 */
	public void open() {
		if (getVisibility() == View.VISIBLE) return;
		AnimationFactory.topDown(View.VISIBLE, mOrientation, this, null);
		hideAllPanels();
		if (mListener != null) mListener.onOpen();
		setClickable(true);
	}

	/**
	 * Degrees for orientation codes 1 to 4; any other code gives 0.
	 */
	protected int obtainRotation() {
		switch (mOrientation) {
			case 1:
				return -90;
			case 2:
				return 90;
			case 3:
				return 0;
			case 4:
				return 180;
		}
		return 0;
	}

	/**
	 * Maps a timer mode to its icon; unlisted modes fall back to the zero-timer icon.
	 */
	public static int timerModeToIcon(TimerMode tm) {
		switch (tm) {
			case Off:
				return R.drawable.athentech_icons_timer_zero;
			case TIMER_2:
				return R.drawable.athentech_icons_timer_2;
			case TIMER_10:
				return R.drawable.athentech_icons_timer_10;
			default:
				return R.drawable.athentech_icons_timer_zero;
		}
	}

	/**
	 * Sets every sub-panel GONE directly, unlike closeAllPanels, which goes through each panel's
	 * own close.
	 */
	protected void hideAllPanels() {
		for (C_ViewSubPanel.SettingsItem si : settingsItems) if (si.subPanel != null) si.subPanel.setVisibility(View.GONE);
	}

	/**
	 * except is left as it is, so its button can toggle it next; passing null closes every panel.
	 */
	protected void closeAllPanels(C_ViewSubPanel except) {
		for (C_ViewSubPanel.SettingsItem si : settingsItems) if (si.subPanel != null && si.subPanel != except) si.subPanel.close();
	}

	/**
	 * Appends up to two tooltips, for the motion and focus buttons when visible, anchored at each
	 * button's centre from its current layout, so it needs a completed layout pass. Example: a
	 * button at left 10, width 96, bottom 400, height 96 gives the hotspot (58, 352).
	 */
	public void addTooltips(List<Tooltip> outToopTips) {

		Context context = mBtnClose.getContext();

		String text = context.getString(R.string.athentech_camera_settings_tooltip_captures);

		if (mBtnMotion.getVisibility() == View.VISIBLE) {
			Point hotspot = new Point(mBtnMotion.getLeft() + mBtnMotion.getWidth() / 2, mBtnMotion.getBottom() - mBtnMotion.getHeight() / 2);
			Point size = new Point(UIProperties.dipToPix(100), UIProperties.dipToPix(0));
			outToopTips.add(new TTMultipleHotSpot(text, size, hotspot, false, true));
		}

		if (mBtnFocusMode.getVisibility() == View.VISIBLE) {

			text = context.getString(R.string.athentech_camera_settings_tooltip_select_your_focus_mode);
			Point hotspot = new Point(mBtnFocusMode.getLeft() + mBtnFocusMode.getWidth() / 2, mBtnFocusMode.getBottom() - mBtnFocusMode.getHeight() / 2);
			Point tooltipsize = new Point(UIProperties.dipToPix(100), UIProperties.dipToPix(40));
			outToopTips.add(new TTMultipleHotSpot(text, tooltipsize, hotspot, true, true));
		}

	}

	/**
	 * Picks the on or off motion icon.
	 */
	public static int motionModeToIcon(boolean enabled) {
		if (enabled) return R.drawable.athentech_icons_motion_on;
		else return R.drawable.athentech_icons_motion_off;
	}
}
