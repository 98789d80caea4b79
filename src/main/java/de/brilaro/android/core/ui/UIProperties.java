package de.brilaro.android.core.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import de.brilaro.core.log.Log;

/**
 * convinent class to access common important display properties
 * 
 * 
 */
public final class UIProperties {

	/**
	 * Screensize type constants
	 */
	private static int SCREEN_SIZE_SMARTPHONE = 1;
	/**
	 * The order smartphone < small tablet < big tablet matters, because IsScreenTablet compares
	 * with >=.
	 */
	private static int SCREEN_SIZE_TABLET_SMALL = SCREEN_SIZE_SMARTPHONE + 1;
	private static int SCREEN_SIZE_TABLET_BIG = SCREEN_SIZE_TABLET_SMALL + 1;

	/**
	 * the singleton static reference, which is inevitable due to convenience
	 * with static methods
	 */
	private static UIProperties mSingleton = null;

    /**
     * Diagonal in inches measured once at creation; the size type is derived from it and never
     * updated.
     */
    private final float mScreenSizeInch;

	/**
	 * screen size type of this device
	 */
	private final int mScreenSizeType;

	private final float mDisplayDensity;
	private final int mUIMinComponentSize;
    private final int mUIWidthMinButton;
    private final int mPadding;
    private final int mMargin;
    private final int mMarginMin;
    private final ColorStateList mBtnActionTextColor;
    private final int mBtnActionBackgroundResId;
    private final Typeface mBtnActionTypeface;

	public static class Builder {
		private final Context context;
		private ColorStateList btnActionTextColor;
        // TODO: Typeface may be null, so use a boolean flag in order to avoid applying
		private int btnActionBackgroundResId = -1;
		private Typeface btnActionTypeface = Typeface.DEFAULT_BOLD;

		public Builder(Context context, ColorStateList btnActionTextColor) {
			this.context = context;
			this.btnActionTextColor = btnActionTextColor;
		}

		/**
		 * Default text colours: states are tested in order, so enabled comes first and the pressed
		 * and unchecked entries only match views that are not enabled.
		 */
		public Builder(Context context) {
			this.context = context;

			// Default ColorStateList
			int[][] states = new int[][] {
					new int[] { android.R.attr.state_enabled }, 
					new int[] { -android.R.attr.state_enabled },
					new int[] { -android.R.attr.state_checked }, 
					new int[] { android.R.attr.state_pressed } 
			};

			int[] colors = new int[] { 
					Color.BLACK, 
					Color.RED, 
					Color.GREEN, 
					Color.BLUE 
			};
			btnActionTextColor =  new ColorStateList(states, colors);
		}

		public ColorStateList getBtnActionTextColor() {
			return btnActionTextColor;
		}

		public Builder setBtnActionTextColor(ColorStateList btnActionTextColor) {
			this.btnActionTextColor = btnActionTextColor;
			return this;
		}

		public int getBtnActionBackgroundResId() {
			return btnActionBackgroundResId;
		}

		public Builder setBtnActionBackgroundResId(int btnActionBackgroundResId) {
			this.btnActionBackgroundResId = btnActionBackgroundResId;
			return this;
		}

		public Typeface getBtnActionTypeface() {
			return btnActionTypeface;
		}

		public Builder setBtnActionTypeface(Typeface btnActionTypeface) {
			this.btnActionTypeface = btnActionTypeface;
			return this;
		}
	}

	/**
	 * basic padding amount
	 */
	private static final int PADDING_DIP = 6;

	/**
	 * basic margin amount
	 */
	private static final int MARGIN_DIP = 9;

	/**
	 * basic min margin amount
	 */
	private static final int MARGIN_MIN_DIP = 4;

	/**
	 * Private, instances are made through create(Builder)
	 */
    private UIProperties(Builder builder) {
        final Context context = builder.context;
		// Size types: above 9 inches is a big tablet, 6 to 9 inches a small tablet, below 6 a
		// smartphone.
		mScreenSizeInch = getScreenSize(context);

		if(isScreenBigTabletSize(mScreenSizeInch)) {
			mScreenSizeType = SCREEN_SIZE_TABLET_BIG;
		} else if(isScreenTabletSize(mScreenSizeInch)) {
			mScreenSizeType = SCREEN_SIZE_TABLET_SMALL;
		} else {
			mScreenSizeType = SCREEN_SIZE_SMARTPHONE;
		}

		final Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		mDisplayDensity = metrics.density;
		// Density scaling, e.g. at density 2.0 the minimum component size is 96 pixels and padding
		// 12 pixels; casts truncate toward zero.
		mUIMinComponentSize = (int) (48.0f * mDisplayDensity);
		mUIWidthMinButton = (int) (100.0f * mDisplayDensity);
		mPadding = (int) (PADDING_DIP * mDisplayDensity);
		mMargin = (int) (MARGIN_DIP * mDisplayDensity);
		mMarginMin = (int) (MARGIN_MIN_DIP * mDisplayDensity);

        mBtnActionTextColor = builder.btnActionTextColor;
        mBtnActionBackgroundResId = builder.btnActionBackgroundResId;
        mBtnActionTypeface = builder.btnActionTypeface;
	}

	/**
	 * Return a String with the screen info
	 * 
	 * @param ctx
	 * @return
	 */
	private final String getDebugScreenInfo(final Context ctx) {

		StringBuilder b = new StringBuilder();
		String screenSizeTypeName;
		if(isScreenBigTabletSize(mScreenSizeInch)) {
			screenSizeTypeName = "Big Tablet";
		} else if(isScreenTabletSize(mScreenSizeInch)) {
			screenSizeTypeName = "Small Tablet";
		} else {
			screenSizeTypeName = "Smartphone";
		}

		// Measured again so the debug text shows whether the diagonal changed since start.
		float newScreenSize = getScreenSize(ctx);

		b.append("Screen Size at App start: " + String.format("%.2f", mScreenSizeInch) + " inch ("
				+ String.format("%.2f", mScreenSizeInch * 2.54f) + " cm)");
		b.append("\nScreen Size now: " + String.format("%.2f", newScreenSize) + " inch ("
				+ String.format("%.2f", newScreenSize * 2.54f) + " cm)");
		b.append("\nScreen Size Type: " + screenSizeTypeName);
		b.append("\n");
		return b.toString();
	}

	/**
	 * @return The screen diagonal in inches
	 */
    private final static float getScreenSize(Context ctx)
    {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Physical width and height in inches from pixel counts and the real dots per inch; the
        // diagonal follows from Pythagoras.
        float width = metrics.widthPixels /  metrics.xdpi;
        float height = metrics.heightPixels /  metrics.ydpi;
        return (float) Math.sqrt(width * width + height * height);
    }

	/**
	 * Convert a dip number to pixels. Note: Usually used to convert for non
	 * portrait values like height or width. In the most cases, you would rather
	 * use a factor depending on the screen width or height!
	 * 
	 * @param dip
	 * @return Pixel value for the given value in dip
	 */
	public final static int dipToPix(float dip) {
		// All static accessors read mSingleton, so create must have run first or they throw
		// NullPointerException.
		return (int) (dip * mSingleton.mDisplayDensity);
	}

	/**
	 * Convenient dipToPix on either tablet or smartphone device
	 * 
	 * @param tabletDip
	 * @param phoneDip
	 * @return
	 */
	public final static int dipToPix(float tabletDip, float phoneDip) {

		return IsScreenTablet() ? dipToPix(tabletDip) : dipToPix(phoneDip);

	}

	public final static int dipToPix(float bigTabletDip, float smallTabletDip, float smartphoneDip) {
		return IsScreenTabletBig() ? dipToPix(bigTabletDip) : IsScreenTabletSmall() ? dipToPix(smallTabletDip) : dipToPix(smartphoneDip);
	}

	/**
	 * chosses differently whether the current device is a Tablet/Smarphone
	 * 
	 * @param tabletValue
	 * @param phoneValue
	 * @return
	 */
	public final static int pix(int tabletValue, int phoneValue) {

		return IsScreenTablet() ? tabletValue : phoneValue;

	}

	public final static int pix(int bigTabletValue, int smallTabletValue, int smartPhoneValue) {
		return IsScreenTabletBig() ? bigTabletValue : IsScreenTabletSmall() ? smallTabletValue : smartPhoneValue;
	}

	/**
	 * chosses differently whether the current device is a Tablet/Smarphone
	 * 
	 * @param tabletValue
	 * @param phoneValue
	 * @return
	 */
	public final static float pt(float tabletValue, float phoneValue) {

		return IsScreenTablet() ? tabletValue : phoneValue;

	}

	public final static float pt(float bigTabletValue, float smallTabletValue, float smartPhoneValue) {
		return IsScreenTabletBig() ? bigTabletValue : IsScreenTabletSmall() ? smallTabletValue : smartPhoneValue;
	}

	/**
	 * Convert a dip number to sub-pixels, a precise fractional value
	 * 
	 * @param dip
	 * @return float sub-pixel value
	 */
	public final static float dipToSubPix(float dip) {
		return dip * mSingleton.mDisplayDensity;
	}


	/**
	 * Convert a pixel value to dip
	 * 
	 * @param pix
	 * @return int dip pixel value truncated to a whole number (int)
	 */
	public final static int pixToDip(float pix) {
		// Truncates, e.g. 25 pixels at density 2.0 gives 12 dip.
		return (int) (pix / mSingleton.mDisplayDensity);
	}

	/**
	 * @return Convenient do know whether the current device is a smartphone
	 */
	public static boolean IsScreenSmarphone() {
		return mSingleton.mScreenSizeType == SCREEN_SIZE_SMARTPHONE;
	}

	/**
	 * @return Convenient do know whether the current device is any kind of
	 *         tablet
	 */
	public static boolean IsScreenTablet() {
		// True for both small and big tablets.
		return mSingleton.mScreenSizeType >= SCREEN_SIZE_TABLET_SMALL;
	}

	/**
	 * @return Convenient do know whether the current device is a Small Tablet
	 * 
	 *         referring to:
	 *         http://developer.android.com/guide/practices/screens_support.html
	 *         #testing
	 */
	public static boolean IsScreenTabletSmall() {
		return mSingleton.mScreenSizeType == SCREEN_SIZE_TABLET_SMALL;
	}

	/**
	 * @return Convenient do know whether the current device is a Tablet
	 * 
	 *         referring to:
	 *         http://developer.android.com/guide/practices/screens_support.html
	 *         #testing
	 */
	public static boolean IsScreenTabletBig() {
		return mSingleton.mScreenSizeType == SCREEN_SIZE_TABLET_BIG;
	}



	/**
	 * Get debug info about the screen size
	 * 
	 * @param ctx
	 * @return formatted String text with the screen size at start, now and the
	 *         screen size type
	 */
	public static String GetDebugScreenSize(final Context ctx) {
		return mSingleton.getDebugScreenInfo(ctx);
	}

	/**
	 * Get the minimum size of a component to fit easy handling by the user
	 * without error
	 * 
	 * @return int Pixel size
	 */
	public static int GetMinSize() {
		return mSingleton.mUIMinComponentSize;
	}


	/**
	 * 
	 * @return int padding in Pixel for components
	 */
	public static int GetPadding() {
		return mSingleton.mPadding;
	}

	/**
	 * 
	 * @return int margin in Pixel for components
	 */
	public static int GetMargin() {
		return mSingleton.mMargin;
	}


	/**
	 * 
	 * @return int minimum margin in Pixel for components
	 */
	public static int GetMarginMin() {
		return mSingleton.mMarginMin;
	}

	/**
	 * Compute a factor how many scren width a view may occupy depending on the
	 * frame content
	 * 
	 * @param framed
	 *            boolean, whether the component will have a framed content (the
	 *            frame is within the component width
	 * @return factor
	 */
	public static float GetWidthFactor(final boolean framed) {

		/**
		 * may occupy
		 */
		float factor = 1;

		if (framed) {

			// framed
			if (IsScreenSmarphone()) {
				factor = 80f / 100f;
			} else {
				// tablet
				factor = 60f / 100f;

			}

		} else {
			// not framed
			if (IsScreenSmarphone()) {
				factor = 90f / 100f;
			} else {
				// tablet
				factor = 80f / 100f;

			}
		}

		return factor;
	}

	/**
	 * Compute a factor how many screen height a view may occupy depending on
	 * the frame content
	 * 
	 * @param framed
	 *            boolean, whether the component will have a framed content (the
	 *            frame is within the component height
	 * @return factor
	 */
	public static float GetHeightFactor(final boolean framed) {
		/**
		 * may occupy
		 */
		float factor = 1;

		if (framed) {

			// framed
			if (IsScreenSmarphone()) {
				factor = 90f / 100f;
			} else {
				// tablet
				factor = 80f / 100f;

			}

		} else {
			// not framed
			if (IsScreenSmarphone()) {
				factor = 80f / 100f;
			} else {
				// tablet
				factor = 60f / 100f;

			}
		}

		return factor;
	}

	/**
	 * Make sure, this is used with care!!!
	 * 
	 * @return
	 */
	public static UIProperties get() {
		return mSingleton;
	}

	/**
	 * For animation specifics there are global notifications: - duration: 300ms
	 * - interpolator: DecelerateInterpolator
	 * 
	 * @return
	 */
	public static long GetAnimationDuration() {
		/**
		 * global app settings
		 */
		long duration = 300L;
		return duration;
	}

	public static Interpolator GetAnimationInterpolator() {
		return new DecelerateInterpolator();
	}

	/**
	 * Set the animation duration to a global value throughout the whole app.
	 * Note: Should be invoked before starting the animation
	 * 
	 * @param animation
	 */
	public static void SetDefaultSettingsAnimation(Animation animation) {

		animation.setDuration(GetAnimationDuration());
		animation.setInterpolator(GetAnimationInterpolator());

	}

	/**
	 * Set Default Settings for Android Buttons to have a common button style
	 * 
	 * @param btAction
	 *            View to be used as button
	 */
	public static void GetDefaultSettingsBtnAction(View btAction) {

		btAction.setMinimumWidth(mSingleton.mUIWidthMinButton);
        // Zero and the -1 default both skip the background resource.
        if (mSingleton.mBtnActionBackgroundResId > 0) {
            btAction.setBackgroundResource(mSingleton.mBtnActionBackgroundResId);
        }

		// Text colour and typeface only apply to TextView and its subclasses such as Button.
		if (btAction instanceof TextView) {
			TextView tvAction = (TextView) btAction;
			tvAction.setTextColor(mSingleton.mBtnActionTextColor);
			tvAction.setTypeface(mSingleton.mBtnActionTypeface);
		}
	}

    public static ColorStateList GetBtnActionTextColor() {
		return mSingleton.mBtnActionTextColor;
	}

    public static Typeface GetBtnActionTypeface() {
	    return mSingleton.mBtnActionTypeface;
    }

    public static int GetBtnActionBackgroundResId() {
        return mSingleton.mBtnActionBackgroundResId;
    }

	private static final boolean isScreenBigTabletSize(float screenSizeInch) {
		return screenSizeInch > 9f;
	}

	private static final boolean isScreenTabletSize(float screenSizeInch) {
		return screenSizeInch >= 6d;
	}

	/**
	 * Create our singleton instance
	 * 
	 * @return
	 */
	public static UIProperties create(Builder builder) {
		// Only the first Builder takes effect; later calls log a warning and return the existing
		// instance unchanged.
		if (mSingleton != null) {
			Log.w(UIProperties.class, "UIPorperties has been already created!");
			return mSingleton;
		}
		return mSingleton = new UIProperties(builder);

	}

}
