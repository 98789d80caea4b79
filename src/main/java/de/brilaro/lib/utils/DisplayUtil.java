/*
 * Display orientation helpers built on Surface rotation codes (0 to 3) and ActivityInfo
 * orientation constants. getRotation reads the current display rotation, surfaceRotationToDegree
 * turns it into 0, 90, 180 or -90 degrees, and degreeToActivityInfo maps those degrees, relative
 * to the natural orientation found by getNaturalOrientation, to a screen orientation.
 * getDisplayRotChange encodes a from/to rotation pair as one of the twelve ROT constants.
 */
package de.brilaro.lib.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import de.brilaro.lib.api.android.API1;
import de.brilaro.lib.api.android.API8;

public class DisplayUtil {

	/**
	 * One code for each ordered pair of distinct rotations, numbered 0 to 11 by from-rotation and
	 * then to-rotation in the order 0, 90, 180, 270.
	 */
	public static final int ROT_0_90 = 0;
	public static final int ROT_0_180 = 1;
	public static final int ROT_0_270 = 2;
	public static final int ROT_90_0 = 3;
	public static final int ROT_90_180 = 4;
	public static final int ROT_90_270 = 5;
	public static final int ROT_180_0 = 6;
	public static final int ROT_180_90 = 7;
	public static final int ROT_180_270 = 8;
	public static final int ROT_270_0 = 9;
	public static final int ROT_270_90 = 10;
	public static final int ROT_270_180 = 11;

	/**
	 * Tests the pairs in ROT order; e.g. from ROTATION_90 to ROTATION_180 returns ROT_90_180,
	 * which is 4.
	 */
	public static final int getDisplayRotChange(int from, int to) {

		// determine rotation change delta

		int modDisplayRot = 0;

		if (from == Surface.ROTATION_0 && to == Surface.ROTATION_90) {
			modDisplayRot = ROT_0_90;
		} else {
			if (from == Surface.ROTATION_0 && to == Surface.ROTATION_180) {
				modDisplayRot = ROT_0_180;
			} else {
				if (from == Surface.ROTATION_0 && to == Surface.ROTATION_270) {
					modDisplayRot = ROT_0_270;
				} else {
					if (from == Surface.ROTATION_90 && to == Surface.ROTATION_0) {
						modDisplayRot = ROT_90_0;
					} else {
						if (from == Surface.ROTATION_90
								&& to == Surface.ROTATION_180) {
							modDisplayRot = ROT_90_180;
						} else {
							if (from == Surface.ROTATION_90
									&& to == Surface.ROTATION_270) {
								modDisplayRot = ROT_90_270;
							} else {
								if (from == Surface.ROTATION_180
										&& to == Surface.ROTATION_0) {
									modDisplayRot = ROT_180_0;
								} else {
									if (from == Surface.ROTATION_180
											&& to == Surface.ROTATION_90) {
										modDisplayRot = ROT_180_90;
									} else {
										if (from == Surface.ROTATION_180
												&& to == Surface.ROTATION_270) {
											modDisplayRot = ROT_180_270;
										} else {
											if (from == Surface.ROTATION_270
													&& to == Surface.ROTATION_0) {
												modDisplayRot = ROT_270_0;
											} else {
												if (from == Surface.ROTATION_270
														&& to == Surface.ROTATION_90) {
													modDisplayRot = ROT_270_90;
												} else {
													// Every pair not matched above, including equal from
													// and to, falls through to ROT_270_180.
													modDisplayRot = ROT_270_180;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return modDisplayRot;

	}

	/**
	 * degree is expected as produced by surfaceRotationToDegree; any other value returns
	 * naturalOrientation unchanged.
	 */
	public static int degreeToActivityInfo(int naturalOrientation, int degree) {
		int res = naturalOrientation;
		// On a portrait-natural device a turn of 90 degrees means landscape, e.g. degree 90
		// returns SCREEN_ORIENTATION_LANDSCAPE.
		if (naturalOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			switch (degree) {
			case -90:
				res = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case 0:
				res = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case 90:
				res = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case 180:
				res = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			}

		} else {
			// Any natural orientation other than PORTRAIT uses this table, shifted a quarter turn:
			// 0 gives LANDSCAPE and 90 gives REVERSE_PORTRAIT.
			switch (degree) {
			case -90:
				res = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case 0:
				res = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case 90:
				res = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case 180:
				res = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			}

		}

		return res;
	}

	/**
	 * Should not be used, if rotation sensor is available. Use retreive
	 * rotation information from SensorEventListener then.
	 * 
	 * @param rotation
	 *            - a value from 0 - 3 that represents the rotation, as
	 *            retreived in activities
	 * @return Degreees related to the natural rotation of the device as integer
	 *         value. Can be 0, 90, 180 or -90
	 */
	public static int surfaceRotationToDegree(int rotation) {

		int rot;

		switch (rotation) {
		case Surface.ROTATION_90:
			rot = 90;
			break;
		case Surface.ROTATION_180:
			rot = 180;
			break;
		// 270 is reported as -90, which matches the case labels in degreeToActivityInfo.
		case Surface.ROTATION_270:
			rot = -90;
			break;
		default:
			rot = 0;
		}
		return rot;
	};

	/**
	 * Uses the API8 helper from SDK level FROYO on and the API1 helper below it, both on the
	 * window manager's default display.
	 */
	public static int getRotation(Activity activity) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? API8
				.Display_getRotation(((WindowManager) activity
						.getSystemService(Activity.WINDOW_SERVICE))
						.getDefaultDisplay()) : API1
				.Display_getRotation(((WindowManager) activity
						.getSystemService(Activity.WINDOW_SERVICE))
				.getDefaultDisplay());
	};

	// calculate the display purpose of this device - the so called natural
	// orientation.
	// Based on the assumption that the native resolution of devices is
	// portrait orientation, we assume, that when in LANDSCAPE orentation mode,
	// it must be landscape natural orentation, otw. portrait.

	public static int getNaturalOrientation(Activity activity) {

		// Side effect: the activity's requested orientation is reset to unspecified before the
		// display is read.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		Display display = activity.getWindow().getWindowManager()
				.getDefaultDisplay();

		int rotation = getRotation(activity);
		int width = 0;
		int height = 0;

		// At 90 or 270 the current width and height are swapped to get the natural-orientation
		// size; e.g. a 1280x800 reading at ROTATION_90 becomes 800 wide and 1280 high, so
		// portrait.
		switch (rotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			Log.d(DisplayUtil.class, "Rotation is: 0 or 180");
			width = display.getWidth();
			height = display.getHeight();
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			Log.d(DisplayUtil.class, "Rotation is: 90 or 270");
			width = display.getHeight();
			height = display.getWidth();
			break;
		}

		int res;

		// Equal sides, or a rotation outside 0 to 3 that leaves both at 0, count as portrait.
		if (width > height) {
			Log.d(DisplayUtil.class,
					"Did some looki looki and my natural Orientation is landscape");
			res = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			Log.d(DisplayUtil.class,
					"Did some looki looki and my natural Orientation is portrait");
			res = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		return res;
	};

}
