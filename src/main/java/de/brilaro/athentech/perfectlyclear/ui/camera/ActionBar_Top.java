/*
 * Builds the camera screen's top action bar: a motion-detection toggle, a white-balance button
 * (HAL3 and later), a focus-mode button, a grid-overlay button, an options button and a thumbnail
 * of the last shot, each with a long-press tooltip. The options button calls toggleActionbarMenu,
 * which shows or hides the motion, white-balance, focus and grid buttons as a group. Each of the
 * three drop-down menus reads its selected state from C_Settings or its camera session and writes
 * changes back there. updateLastImageTaken finds a file through getLastShotFilename, decodes a
 * small bitmap on the calling thread and posts it to the thumbnail view. getTooltips feeds the
 * tooltip overlay, and its content depends on mActiveSet.
 */
package de.brilaro.athentech.perfectlyclear.ui.camera;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.android.camera.CameraHALFactory;
import de.brilaro.android.camera.CameraHALFactory.HALVersion;
import de.brilaro.android.camera.ICameraHAL;
import de.brilaro.android.camera.ICameraHAL.FocusMode;
import de.brilaro.android.core.io.Storage;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.android.views.ViewImage.ScaleType;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.camera.C_Settings;
import de.brilaro.athentech.perfectlyclear.camera.C_Settings.GridMode;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.tooltip.LongPressTooltipHelper;
import de.brilaro.athentech.perfectlyclear.ui.tooltip.TTMultipleHotSpot;
import de.brilaro.athentech.perfectlyclear.ui.tooltip.ToolTipShownIDs;
import de.brilaro.athentech.perfectlyclear.ui.tooltip.Tooltip;
import de.brilaro.athentech.perfectlyclear.ui.tooltip.TooltipProvider;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewPerfectlyClearTooltips;
import de.brilaro.athentech.perfectlyclear.uis.image.view.DropDownMenu;
import de.brilaro.athentech.perfectlyclear.uis.image.view.DropDownMenu.MenuPosition;
import de.brilaro.athentech.perfectlyclear.uis.image.view.DropDownMenuItem;
import de.brilaro.athentech.perfectlyclear.uis.image.view.DropDownMenuItem.DropDownMenuItemSelected;
import de.brilaro.athentech.perfectlyclear.uis.image.view.GenericActionBar;
import de.brilaro.athentech.perfectlyclear.uis.image.view.ImageViewDropDown;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.graphics.ScaleOptions.Scale;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;
import de.brilaro.core.lang.DestroyableContextImplementation;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmapFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Destroyable handling is delegated to mContextDestoryable, and the tooltip overlay asks this bar
 * for its hotspots through getTooltips.
 */
public class ActionBar_Top extends GenericActionBar implements DestroyableContext, TooltipProvider {

	final Logger logger = LoggerFactory.getLogger(ActionBar_Top.class);

	private C_ViewDesktop.DesktopListener mDesktopListener;

	private C_Settings mSettings;

	private C_SensorController mSensorController;

	/**
	 * Holds everything passed to track and is destroyed last in destroy().
	 */
	private DestroyableContextImplementation mContextDestoryable = new DestroyableContextImplementation();

	private ImageViewMotionDetection motionDetection;

	private ImageViewDropDown autoWhiteBalance;

	/**
	 * toggleActionbarMenu shows the white-balance button only when this flag is true and the
	 * button exists.
	 */
	private boolean autoWhiteBalanceEnabled = true;

	private ImageViewFocus focusButton;

	private ImageViewDropDown grid;

	private ImageView optionsButton;

	private Bitmap mlastShut = null;

	/**
	 * True while the optional buttons are shown. The options button passes it as the hide
	 * argument, so each click reverses the previous state.
	 */
	private boolean mActiobarMenuOpen = false;

	private ViewImage lastImageTaken;
	/**
	 * The last file decoded into the thumbnail. It starts empty so the first real file always gets
	 * decoded, and it stops the same file being decoded twice.
	 */
	private String lastUsedFilenameForLastImageTaken = "";

	private ViewPerfectlyClearTooltips mViewTooltips;

	/**
	 * Chooses which tooltip getTooltips returns. It starts at CAMERA_VIEW, and the only shown
	 * assignment switches it to OPTIONS_MENU.
	 */
	private ToolTipSet mActiveSet = ToolTipSet.CAMERA_VIEW;

	public enum ToolTipSet {
		CAMERA_VIEW,
		OPTIONS_MENU
	}


	/**
	 * The menus are built first because the button click listeners and setDropDownMenu calls below
	 * refer to them. All optional buttons start hidden.
	 */
	public ActionBar_Top(final UIController controller, C_Settings settings, C_SensorController sensorController) {
		super(controller);

		mSettings = settings;
		mSensorController = sensorController;


		// white balance modes that are not offered in the menu
		List<ICameraHAL.AUTO_WHITE_BALANCE_MODE> awbBlackList = new ArrayList<ICameraHAL.AUTO_WHITE_BALANCE_MODE>();

		// These white-balance modes are left out of the menu. Every other mode gets an entry.
		awbBlackList.add(ICameraHAL.AUTO_WHITE_BALANCE_MODE.OFF);
		awbBlackList.add(ICameraHAL.AUTO_WHITE_BALANCE_MODE.SHADE);
		awbBlackList.add(ICameraHAL.AUTO_WHITE_BALANCE_MODE.TWILIGHT);
		awbBlackList.add(ICameraHAL.AUTO_WHITE_BALANCE_MODE.WARM_FLUORESCENT);

		// The white-balance menu is built even when its button is not, so toggleActionbarMenu can
		// always close it without a null check.
		mDropDownMenuAutoWhite = createAutoWhiteBalanceModeMenu(awbBlackList);
		mDropDowMenuFocus = createFocusMenu();
		mDropDowMenuGrid = createGridMenu();

		// set up actionbar
		setActionbarPosition(ActionbarPosition.Top);
		showHomeIcon(true);
		drawBackground(false);

		setHomeButtonListener(new HomeButtonListener() {
			@Override
			public void homeButtonTouched() {
				// toggle sidemenu
				mController.getStandardActionbarConfigurator().toggleSidemenu();
			}
		});

		motionDetection = new ImageViewMotionDetection(mContext, mSettings, mSensorController.getSensorMotion());

		motionDetection.setOnLongClickListener(LongPressTooltipHelper.getLongPressTooltip(getContext(), R.string.uis_camera_action_motion_detection));

		motionDetection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click only flips the motion mode in the settings. The button itself is given
				// the settings and the motion sensor.
				mSettings.toggleMotionMode();
			}
		});
		UIProperties.dipToPix(8);
		motionDetection.setPadding(-1, -1, -1, -1);

		// Below HAL3 autoWhiteBalance stays null, which is why every later use of it is
		// null-checked.
		if (CameraHALFactory.getInstance().getHALVersion().isVersionAtleast(HALVersion.HAL3)) {
			// autowhite
			autoWhiteBalance = new ImageViewDropDown(mContext);
			autoWhiteBalance.setOnLongClickListener(LongPressTooltipHelper.getLongPressTooltip(getContext(), R.string.uis_camera_action_auto_white));
			autoWhiteBalance.setImageResource(R.drawable.awb);
			autoWhiteBalance.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDropDownMenuAutoWhite.toggleVisibility();
				}
			});

			autoWhiteBalance.setDropDownMenu(mDropDownMenuAutoWhite);
		}


		// focusmode
		focusButton = new ImageViewFocus(mContext, mSettings);
		focusButton.setOnLongClickListener(LongPressTooltipHelper.getLongPressTooltip(getContext(), R.string.uis_camera_action_focus_mode));

		focusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDropDowMenuFocus.toggleVisibility();
			}
		});
		focusButton.setDropDownMenu(mDropDowMenuFocus);


		// grid
		grid = new ImageViewDropDown(mContext);
		grid.setOnLongClickListener(LongPressTooltipHelper.getLongPressTooltip(getContext(), R.string.uis_camera_action_grid));
		grid.setImageResource(R.drawable.mode_grid);
		grid.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDropDowMenuGrid.toggleVisibility();
			}
		});
		grid.setDropDownMenu(mDropDowMenuGrid);

		// options (three point)
		optionsButton = new ImageView(mContext);
		optionsButton.setOnLongClickListener(LongPressTooltipHelper.getLongPressTooltip(getContext(), R.string.uis_camera_action_more));
		optionsButton.setImageResource(R.drawable.image_icons_options_portrait);
		optionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleActionbarMenu(mActiobarMenuOpen, true);
			}
		});

		// Last shoot of the camera
		lastImageTaken = new ViewImage(mContext); // button
		lastImageTaken.setOnLongClickListener(LongPressTooltipHelper.getLongPressTooltip(getContext(), R.string.uis_camera_action_last_picture));
		lastImageTaken.setBitmap(R.drawable.image_icons_pc);
		lastImageTaken.setScaleType(ScaleType.FIT_OUTSIDE);
		
		lastImageTaken.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDesktopListener != null){
					mDesktopListener.onLastShot();
				}
			}
		});

		// These buttons stay hidden until the options button opens the menu.
		if (autoWhiteBalance != null)
			autoWhiteBalance.setVisibility(View.GONE);
		grid.setVisibility(View.GONE);
		motionDetection.setVisibility(View.GONE);
		focusButton.setVisibility(View.GONE);

		ArrayList<View> viewsToAdd = new ArrayList<View>();

		viewsToAdd.add(motionDetection);

		if (autoWhiteBalance != null)
			viewsToAdd.add(autoWhiteBalance);

		// The focus button is added only if the focus menu got at least one item, which needs
		// AUTO, CONTINOUS_PICTURE, INFINITY or MACRO support.
		if (mDropDowMenuFocus.getChildCount() > 0)
			viewsToAdd.add(focusButton);

		viewsToAdd.add(grid);
		viewsToAdd.add(optionsButton);
		
		// In direct photo mode the bar has no thumbnail and the tooltip overlay is not added as a
		// child. The overlay is still created, because onMeasure and onLayout use it.
		if (!mController.isDirectPhotoMode())
			viewsToAdd.add(lastImageTaken);

		addViews(viewsToAdd.toArray(new View[viewsToAdd.size()]) );

		mViewTooltips = new ViewPerfectlyClearTooltips(mController.getContext(), this);
		
		if (!mController.isDirectPhotoMode())
			addView(mViewTooltips);

		// A stored name is used first. Without one, an empty name is passed, which
		// getLastShotFilename treats as a missing file and replaces with the newest image in the
		// save location.
		String mFilenameLastShoot = Storage.getStringValue(mContext, "lastShootFilename", null);
		if (mFilenameLastShoot != null && !mFilenameLastShoot.equals(""))
			updateLastImageTaken(mFilenameLastShoot);
		else
			updateLastImageTaken("");
	}

	/**
	 * With hide true it closes all three menus and hides the optional buttons that are visible.
	 * With hide false it shows the eligible buttons that are gone. The options button and the
	 * thumbnail are never touched here.
	 */
	public void toggleActionbarMenu(boolean hide, boolean useAnimation) {

		if (hide) {
			mActiobarMenuOpen = false;
			mDropDowMenuGrid.close();
			mDropDowMenuFocus.close();
			mDropDownMenuAutoWhite.close();

			final ArrayList<View> makeInvisible = new ArrayList<View>();
			if (autoWhiteBalance != null && autoWhiteBalance.getVisibility() == View.VISIBLE)
				makeInvisible.add(autoWhiteBalance);
			if (grid.getVisibility() == View.VISIBLE)
				makeInvisible.add(grid);

			if (motionDetection.getVisibility() == View.VISIBLE)
				makeInvisible.add(motionDetection);
			if (focusButton.getVisibility() == View.VISIBLE)
				makeInvisible.add(focusButton);

			if (useAnimation) {
				// Fades only the buttons collected above, so buttons that were already gone are
				// left alone.
				AnimationFactory.fade(View.GONE, null, makeInvisible);
			} else {
				// Without animation the change is posted, so it takes effect on a later pass of
				// the view's message queue, not inside this call.
				post(new Runnable() {
					@Override
					public void run() {
						for (View v : makeInvisible)
							v.setVisibility(View.GONE);
					}
				});
			}
		} else {
			final ArrayList<View> makeVisible = new ArrayList<View>();
			mActiobarMenuOpen = true;
			// A button is reshown only if it is allowed in the current state and is currently
			// gone, which avoids fading in an already visible view.
			if (autoWhiteBalanceEnabled && autoWhiteBalance != null && autoWhiteBalance.getVisibility() == View.GONE)
				makeVisible.add(autoWhiteBalance);
			if (grid.getVisibility() == View.GONE)
				makeVisible.add(grid);
			// Motion and focus buttons stay hidden when they report themselves as not enabled in
			// the current mode.
			if (motionDetection.isEnabledInMode() && motionDetection.getVisibility() == View.GONE)
				makeVisible.add(motionDetection);
			if (focusButton.isEnabledInMode() && focusButton.getVisibility() == View.GONE)
				makeVisible.add(focusButton);

			if (useAnimation) {
				AnimationFactory.fade(View.VISIBLE, null, makeVisible);
				// The options-menu tooltip appears only on an animated open and only while
				// ToolTipShownIDs still reports it as due. Afterwards getTooltips keeps returning
				// the options-menu set.
				if (ToolTipShownIDs.needToShowToolTipForId(mContext, "UIS_CAMERA_OPTIONS_MENU") == true) {
					mActiveSet = ToolTipSet.OPTIONS_MENU;
					mViewTooltips.showTooltips();
				}

			} else {
				post(new Runnable() {
					@Override
					public void run() {
						for (View v : makeVisible)
							v.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	private DropDownMenu mDropDownMenuAutoWhite;

	private DropDownMenu mDropDowMenuFocus;
	private DropDownMenu mDropDowMenuGrid;

	/**
	 * Builds four grid items. Each one toggles its own mode in the enabled set, so several grids
	 * can be on at once. Each item's selected state is read live from the settings.
	 */
	private DropDownMenu createGridMenu() {
		final DropDownMenu dropDownMenu = new DropDownMenu(mController, MenuPosition.TopLeft_BottomOfView);

		{
			// horizon
			final DropDownMenuItem horizon = new DropDownMenuItem(getContext(), R.drawable.athentech_icons_grid_horizon, "Horizon"); // TODO i18n

			dropDownMenu.addView(horizon);

			horizon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each item closes the menu before changing the grid mode.
					dropDownMenu.close();
					toggleGridMode(C_Settings.GridMode.HORIZON);
				}
			});
			horizon.setSelectedListener(new DropDownMenuItemSelected() {
				@Override
				public boolean isSelected() {
					return mSettings.getEnabledGridModes().contains(GridMode.HORIZON);
				}
			});
		}

		{
			// goldenmean

			final DropDownMenuItem goldenMean = new DropDownMenuItem(getContext(), R.drawable.athentech_icons_grid_golden_mean, "Golden mean");

			dropDownMenu.addView(goldenMean);
			goldenMean.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dropDownMenu.close();
					toggleGridMode(C_Settings.GridMode.GOLDEN_MEAN);
				}
			});
			goldenMean.setSelectedListener(new DropDownMenuItemSelected() {
				@Override
				public boolean isSelected() {
					return mSettings.getEnabledGridModes().contains(GridMode.GOLDEN_MEAN);
				}
			});
		}

		{
			// ruleofthirds

			final DropDownMenuItem ruleOfThirds = new DropDownMenuItem(getContext(), R.drawable.athentech_icons_grid_menu, "Rule of thirds");

			dropDownMenu.addView(ruleOfThirds);

			ruleOfThirds.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dropDownMenu.close();

					toggleGridMode(C_Settings.GridMode.RULE_OF_THIRDS);
				}
			});

			ruleOfThirds.setSelectedListener(new DropDownMenuItemSelected() {
				@Override
				public boolean isSelected() {
					return mSettings.getEnabledGridModes().contains(GridMode.RULE_OF_THIRDS);
				}
			});

		}

		{
			// squere

			final DropDownMenuItem squere = new DropDownMenuItem(getContext(), R.drawable.athentech_icons_grid_squere, "Square");

			dropDownMenu.addView(squere);

			squere.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dropDownMenu.close();
					toggleGridMode(C_Settings.GridMode.SQUERE);

				}
			});

			squere.setSelectedListener(new DropDownMenuItemSelected() {
				@Override
				public boolean isSelected() {
					return mSettings.getEnabledGridModes().contains(GridMode.SQUERE);
				}
			});
		}


		return dropDownMenu;

	}

	/**
	 * Items appear only for supported modes. The single auto item maps to CONTINOUS_PICTURE when
	 * that is supported and to AUTO otherwise. For example, with both supported, a click sets
	 * CONTINOUS_PICTURE.
	 */
	private DropDownMenu createFocusMenu() {
		final DropDownMenu dropDownMenu = new DropDownMenu(mController, MenuPosition.TopLeft_BottomOfView);

		if (mSettings.getSupportedFocusModes().contains(FocusMode.AUTO) || mSettings.getSupportedFocusModes().contains(FocusMode.CONTINOUS_PICTURE)) {
			final FocusMode fMode;

			if (mSettings.getSupportedFocusModes().contains(FocusMode.CONTINOUS_PICTURE))
				fMode = FocusMode.CONTINOUS_PICTURE;
			else
				fMode = FocusMode.AUTO;

			final DropDownMenuItem autoFocus = new DropDownMenuItem(getContext(), ImageViewFocus.BUTTON_IMAGE_AUTO_FOCUS, "Auto Focus"); // TODO i18n

			dropDownMenu.addView(autoFocus);

			autoFocus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dropDownMenu.close();
					setFocusMode(fMode);
				}
			});

			autoFocus.setSelectedListener(new DropDownMenuItemSelected() {
				@Override
				public boolean isSelected() {
					// The auto item counts as selected for either auto mode. With no camera
					// session it is not selected.
					return mSettings.getCamSession() != null
							&& (mSettings.getCamSession().getFocusMode().equals(FocusMode.AUTO) || mSettings.getCamSession().getFocusMode().equals(FocusMode.CONTINOUS_PICTURE));
				}
			});
		}

		if (mSettings.getSupportedFocusModes().contains(FocusMode.MANUAL)) {
			// manual focus is not offered in this menu
		}

		if (mSettings.getSupportedFocusModes().contains(FocusMode.INFINITY)) {
			// infinity
			final DropDownMenuItem infinityFocus = new DropDownMenuItem(getContext(), ImageViewFocus.BUTTON_IMAGE_INFINITY_FOCUS, "Infinity Focus"); // TODO i18n

			dropDownMenu.addView(infinityFocus);

			infinityFocus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dropDownMenu.close();
					setFocusMode(FocusMode.INFINITY);
				}
			});

			infinityFocus.setSelectedListener(new DropDownMenuItemSelected() {

				@Override
				public boolean isSelected() {
					return mSettings.getCamSession() != null ? mSettings.getCamSession().getFocusMode().equals(FocusMode.INFINITY) : false;
				}
			});
		}

		if (mSettings.getSupportedFocusModes().contains(FocusMode.MACRO)) {
			// macro
			final DropDownMenuItem macroFocus = new DropDownMenuItem(getContext(), ImageViewFocus.BUTTON_IMAGE_MACRO_FOCUS, "Macro Focus"); // TODO i18n

			dropDownMenu.addView(macroFocus);

			macroFocus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dropDownMenu.close();
					setFocusMode(FocusMode.MACRO);
				}
			});

			macroFocus.setSelectedListener(new DropDownMenuItemSelected() {
				@Override
				public boolean isSelected() {
					return mSettings.getCamSession() != null ? mSettings.getCamSession().getFocusMode().equals(FocusMode.MACRO) : false;
				}
			});
		}

		return dropDownMenu;
	}

	/**
	 * Offers every AUTO_WHITE_BALANCE_MODE except those in awbBlackList. The two lists built here
	 * stay index-aligned, so label i belongs to mode i.
	 */
	private DropDownMenu createAutoWhiteBalanceModeMenu(List<ICameraHAL.AUTO_WHITE_BALANCE_MODE> awbBlackList) {

		final DropDownMenu dropDownMenu = new DropDownMenu(mController, MenuPosition.TopLeft_BottomOfView);


		ArrayList<String> whiteBalance = new ArrayList<String>();
		// modes matching the entries of whiteBalance by index
		ArrayList<ICameraHAL.AUTO_WHITE_BALANCE_MODE> whiteBalanceModes = new ArrayList<ICameraHAL.AUTO_WHITE_BALANCE_MODE>();

		ICameraHAL.AUTO_WHITE_BALANCE_MODE[] AUTO_WHITE_BALANCE_MODES = ICameraHAL.AUTO_WHITE_BALANCE_MODE.values();

		for (int i = 0; i < AUTO_WHITE_BALANCE_MODES.length; i++) {
			ICameraHAL.AUTO_WHITE_BALANCE_MODE mode = AUTO_WHITE_BALANCE_MODES[i];
			// A null blacklist offers every mode.
			if (awbBlackList == null || awbBlackList.contains(mode) == false) {
				String modeName = mode.toString();
				// Derives the label from toString: if that gives WARM_FLUORESCENT, this yields
				// "warm fluorescent" and the next step "Warm fluorescent".
				modeName = modeName.replace("_", " ").toLowerCase();

				// Guards substring against an empty name.
				if (modeName.length() > 0)
					modeName = modeName.substring(0, 1).toUpperCase() + modeName.substring(1);

				whiteBalance.add(modeName);
				whiteBalanceModes.add(mode);
			}
		}

		for (int i = 0; i < whiteBalance.size(); i++) {
			String wb = whiteBalance.get(i);
			// -1 is passed as the image, so the item is text-only.
			final DropDownMenuItem mode = new DropDownMenuItem(getContext(), -1, wb.toString());

			dropDownMenu.addView(mode);

			// Each item's listeners capture their own mode through this final local.
			final ICameraHAL.AUTO_WHITE_BALANCE_MODE wbMode = whiteBalanceModes.get(i);
			mode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without settings or a camera session, a click only closes the menu.
					if (mSettings != null)
						if (mSettings.getCamSession() != null)
							mSettings.getCamSession().setAutoWhiteBalanceMode(wbMode);

					// hide dropdownmenu
					dropDownMenu.close();
				}
			});

			mode.setSelectedListener(new DropDownMenuItemSelected() {
				@Override
				public boolean isSelected() {
					return mSettings != null && mSettings.getCamSession() != null && mSettings.getCamSession().getAutoWhiteBalanceMode() == wbMode;
				}
			});
		}

		return dropDownMenu;
	}

	/**
	 * With a null listener, taps on the thumbnail do nothing.
	 */
	public void setDesktopListener(C_ViewDesktop.DesktopListener desktopListener) {
		mDesktopListener = desktopListener;
	}

	@Override
	public void track(Destroyable destroyable) {
		mContextDestoryable.track(destroyable);
	}

	/**
	 * The focus button is destroyed and cleared before the tracked destroyables, and the null
	 * check makes a second call skip it.
	 */
	@Override
	public void destroy() throws Exception {
		if (focusButton != null) {
			focusButton.destroy();
			focusButton = null;
		}
		mContextDestoryable.destroy();
	}

	@Override
	public boolean isDestroyed() {
		return mContextDestoryable.isDestroyed();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Menu anchors are reset on every layout from the orientation code. Codes 1 and 2 use
		// TopLeft_BottomOfView, codes 3 and 4 use BottomLeft_rightOfView, and any other code keeps
		// the previous anchors.
		switch (DetermineOrientation.determineOrientation(mController)) {
			case 1:
			case 2:
				mDropDownMenuAutoWhite.setMenuPosition(MenuPosition.TopLeft_BottomOfView);
				mDropDowMenuFocus.setMenuPosition(MenuPosition.TopLeft_BottomOfView);
				mDropDowMenuGrid.setMenuPosition(MenuPosition.TopLeft_BottomOfView);
				break;
			case 3:
			case 4:
				mDropDownMenuAutoWhite.setMenuPosition(MenuPosition.BottomLeft_rightOfView);
				mDropDowMenuFocus.setMenuPosition(MenuPosition.BottomLeft_rightOfView);
				mDropDowMenuGrid.setMenuPosition(MenuPosition.BottomLeft_rightOfView);
				break;
			default:
				break;
		}
		super.onLayout(changed, l, t, r, b);
		// The tooltip overlay gets the same bounds this view receives, so it is placed over the
		// bar's area.
		mViewTooltips.layout(l, t, r, b);
	}

	// load a scaled down version of the lastImage and show it as drawable

	public void updateLastImageTaken(String filename) {
		// The thumbnail is decoded into a 50dp square and cropped to fit that size.
		final int size = (int) UIProperties.dipToPix(50);
		int flags = 0;
		IBitmapFactory bf = BitmapFactoryFactory.getInstance().getBitmapFactory();
		try {

			ScaleOptions so = new ScaleOptions(Scale.SCALE_CROP_INSIDE, size, size, true, 0);

			String lastShotFilename = getLastShotFilename(mSettings, filename);

			// Skips decoding when no file was found or when the file is the one already shown, so
			// repeated calls for the same shot cost only the file lookup.
			if (lastShotFilename != null && !lastShotFilename.equals("") && !lastUsedFilenameForLastImageTaken.equals(lastShotFilename)) {
				Storage.setStringValue(mContext, lastShotFilename, "lastShootFilename");
				// Decoding runs on the calling thread. Only setting the bitmap is posted to the
				// view, so the view is updated from its own thread.
				final WDYBitmapBuffer img = (WDYBitmapBuffer) bf.decode(lastShotFilename, so, flags, true);

				lastImageTaken.post(new Runnable() {
					@Override
					public void run() {
						lastImageTaken.setBitmap(WDYBitmapBuffer.createAndroidBitmap(img));
						lastImageTaken.setScaleType(ScaleType.FIT_OUTSIDE);
					}
				});

				// Recorded only after a successful decode. If decode throws, the name is not
				// stored and a later call retries the same file.
				lastUsedFilenameForLastImageTaken = lastShotFilename;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns filename unchanged unless it is null or names a file that neither exists nor is
	 * readable. In that case it returns the newest .jpg, .png or .jpeg in the camera save location
	 * by lastModified, or null when there is none.
	 */
	public static String getLastShotFilename(C_Settings settings, String filename) {
		File file = null;
		if (filename != null)
			file = new File(filename);

		if (file == null || (file != null && !file.exists() && !file.canRead())) {
			// fallback: newest image in the camera save location
			Log.d("", "LASTIMAGE: cant find image.." + filename);
			File directory = new File(settings.getCameraImageSaveLocation());
			File[] images = directory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// The extension check is case-sensitive, so a name ending in ".JPG" is
					// skipped.
					return filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg");
				}
			});

			File fallback = null;
			// listFiles returns null when the directory cannot be listed, and then the result is
			// null.
			if (images != null) {
				for (File image : images) {
					// A strictly greater time is needed, so on equal times the file listed first
					// wins. For example, a.jpg at 100 and b.png at 200 gives b.png.
					if (fallback == null || (image.lastModified() > fallback.lastModified())) {
						fallback = image;
					}

				}
			}

			filename = fallback != null ? fallback.getAbsolutePath() : null;
			Log.d("", "LASTIMAGE: new image fallback.." + filename);
		}

		return filename;
	}

	/**
	 * Flips the mode's membership in the enabled set: on becomes off, off becomes on.
	 */
	private void toggleGridMode(C_Settings.GridMode mode) {
		boolean isOn = mSettings.getEnabledGridModes().contains(mode);
		mSettings.setGridModeEnabled(mode, !isOn);
	}

	/**
	 * Relies on getCamSession() returning a session. Every mode except MANUAL also releases the
	 * auto-exposure lock.
	 */
	private void setFocusMode(FocusMode mode) {
		mSettings.getCamSession().setFocusMode(mode);
		if (mode != FocusMode.MANUAL) {
			mSettings.getCamSession().setAutoExposureLock(false);
		}
	}

	@Override
	public List<Tooltip> getTooltips() {
		ArrayList<Tooltip> list = new ArrayList<Tooltip>();

		if (mActiveSet == ToolTipSet.CAMERA_VIEW) {
			Point spot = new Point((int) ((optionsButton.getMeasuredWidth() * 0.5f) + optionsButton.getLeft()), (int) ((optionsButton.getMeasuredHeight() * 0.5f) + optionsButton.getTop()));
			Point textPos = new Point(0, (int) UIProperties.dipToPix(30));
			Tooltip tt = new TTMultipleHotSpot(mContext.getString(R.string.tooltips_camera_tip1_text3), textPos, spot, false, true);
			list.add(tt);
		} else {
			Point spot = new Point((int) ((motionDetection.getMeasuredWidth() * 0.5f) + motionDetection.getLeft()), (int) ((motionDetection.getMeasuredHeight() * 0.5f) + motionDetection.getTop()));
			Point textPos = new Point(0, (int) UIProperties.dipToPix(70));
			Tooltip tt = new TTMultipleHotSpot(mContext.getString(R.string.tooltips_camera_tip2_text1), textPos, spot, true, true);
			list.add(tt);
		}

		return list;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The overlay is measured with this bar's own specs so it matches the size it is laid out
		// at.
		mViewTooltips.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Hotspot positions depend on the layout, so tooltips are hidden when the configuration
		// changes.
		if (mViewTooltips != null) {
			mViewTooltips.hideTooltips();
		}
	}
}
