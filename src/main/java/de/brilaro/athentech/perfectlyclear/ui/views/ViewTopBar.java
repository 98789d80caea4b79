/*
 * Builds a fixed-height top bar with a stretched background bitmap, a title that crossfades
 * between two views, a left back-or-cancel button, a right correct-or-share button with a small
 * number badge, and a settings menu that slides out below the bar. The settings menu reads the
 * batch processor options from the application's state control when it is built. Its export
 * folder, photo size and benchmark controls write changes back by fetching the options object,
 * changing one field and handing the object back. Title changes go through processAction, so a
 * burst of calls shows only the last one, 750 ms after the first. The bar's measured height is the
 * settings menu's height, not the bar height, so the menu can extend past the bar.
 */
package de.brilaro.athentech.perfectlyclear.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.android.LoginButton;
import com.flurry.android.FlurryAgent;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.socialnetworks.SNTwitterLoginButton;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.helper.HelperRadioGroup;
import de.brilaro.athentech.perfectlyclear.ui.views.about.DialogAbout;
import de.brilaro.athentech.perfectlyclear.ui.views.settings.DialogDirectoryChooser;
import de.brilaro.lib.app.WDYApplication;
import de.brilaro.lib.graphics.BitmapScaleOptions;
import de.brilaro.lib.graphics.Tileable;
import de.brilaro.lib.ip.ImageProcessorBatchHandler;
import de.brilaro.lib.utils.Android;
import de.brilaro.lib.utils.KeysUtils;
import de.brilaro.lib.view.ViewTextClickable;
import de.brilaro.lib.view.tooltip.TTHotSpot;
import de.brilaro.lib.view.tooltip.Tooltip;
import de.brilaro.lib.view.tooltip.TooltipProvider;
import de.brilaro.lib.widget.ViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the top bar. This view should occupy the whole top of the screen. It will automatically fill the width of the
 * parent view. The bar height is fixed depending on the screen size.
 */
public class ViewTopBar extends ViewGroup implements TooltipProvider {

//==============================================================================
// Fields
//==============================================================================

	private static final int ANIM_OUT_DURATION = 400;
	/**
	 * Both title fade durations are in milliseconds and feed the AlphaAnimations that initTitle
	 * gives the ViewSwitcher.
	 */
	private static final int ANIM_IN_DURATION = 400;

	/**
	 * Styles accepted by setBtnLeftStyle; any other value leaves both left views as they are but
	 * still requests a layout.
	 */
	public static final int BTN_LEFT_BACK = 0;
	public static final int BTN_LEFT_CANCEL = 1;

	/**
	 * Styles accepted by setBtnRightStyle; any other value changes nothing.
	 */
	public static final int BTN_RIGHT_CORRECT = 0;
	public static final int BTN_RIGHT_SHARE = 1;

	// layout
	private int mBarHeight;
	/**
	 * Together with mBarHeight this is set once in init from the screen class, for example 50dp
	 * bar and 40dp buttons on phones; the buttons are measured at exactly this height.
	 */
	private int mBtnHeight;
	private int mBtnMarginLeftRight;
	/**
	 * Offset of the badge from the right button's top-left corner; both values are negative, so
	 * the badge overhangs the button up and to the left.
	 */
	private int mAthenaNumberPosX;
	private int mAthenaNumberPosY;
	/**
	 * Shift applied to the badge while the right button is pressed, so the badge moves with the
	 * pressed button.
	 */
	private int mAthenaNumberTranslation;
	/**
	 * Upper limit in sp for every title text; TextViewFitSize only shrinks below it and resets to
	 * it on each measure.
	 */
	private final float mTitleTextSize = 22f;

	// elements
	private View mViewBG;
	private ViewSwitcher mTitleSwitcher;
	private TextView mTitleTextFirst;
	private TextView mTitleTextSecond;
	private ProgressTextView mTitleProgressTextViewFirst;
	private ProgressTextView mTitleProgressTextViewSecond;
	/**
	 * Text that setTitleToStandard restores; it is read from resources before init, because
	 * initTitle puts it in the first title view.
	 */
	private final String mStandardTitleText;
	private ImageView mBtnLeft;
	private ImageView mBtnRight;
	private TextView mBtnLeftText;
	/**
	 * Number badge drawn over the right button; it is shown only for the correct style.
	 */
	private TextView mAthenaNumber;
	/**
	 * Added as the first child, so the background, title and buttons added later draw over its top
	 * part; its top padding equals the bar height, so its content starts below the bar.
	 */
	private ViewSettingsMenu mViewSettingsMenu;

	/**
	 * Decoded at the end of init and drawn by mViewBG; destroy recycles it and sets it to null.
	 */
	private Bitmap mBackground;

	private UIController mController;

	/**
	 * Groups the photo size radio buttons that sit in separate parts of the inflated layout; its
	 * checked id decides the scale options saved by saveSettingsSize.
	 */
	private HelperRadioGroup mPhotoSizes;
	private EditText mCustomPhotoSizeX;
	private EditText mCustomPhotoSizeY;
//==============================================================================
// Init
//==============================================================================
	
	public ViewTopBar(UIController controller) {
		// init reads the batch settings through the controller's activity, so the controller must
		// already have its activity here.
		super(controller.getContext());

		mController = controller;

		mStandardTitleText = getContext().getText(R.string.athentech_view_topbar_title).toString();

		init(getContext());
	}
	
	/**
	 * Order matters: the sizes come first because initSettingsMenu uses mBarHeight as the menu's
	 * top padding, and the menu is added before every other child.
	 */
	private void init(Context context) {

		// Screen size depend stuff
		if (ViewHelper.isScreenTabletSize(context)) {
			// Tablets get a 58dp bar with 48dp buttons, other screens 50dp and 40dp; both leave a
			// 5dp gap above and below the buttons.
			mBarHeight = ViewHelper.dipToPix(context, 58f);
			mBtnHeight = ViewHelper.dipToPix(context, 48f);
		}
		else {
			mBarHeight = ViewHelper.dipToPix(context, 50f);
			mBtnHeight = ViewHelper.dipToPix(context, 40f);
		}

		Resources res = context.getResources();

		initSettingsMenu(context);
		// every bar's menu saves the size on closing, before a screen sets its listener
		setSettingsMenuListener(null);

		// add background
		mViewBG = new View(context) {
			@Override
			protected void onDraw(Canvas c) {
				// Fills the whole view with mBackground; the bitmap is assigned at the end of
				// init, before the first draw.
				Tileable.tileHorSloppyStretchVer(mBackground, c, 0, 0, getWidth(), getHeight(), null);
			}
		};
		// The background view must not take clicks meant for the views around it, and
		// setWillNotDraw(false) makes the framework call the onDraw override above.
		mViewBG.setClickable(false);
		mViewBG.setWillNotDraw(false);
		addView(mViewBG);

		// add title bar
		initTitle(context);

		// add buttons
		mBtnMarginLeftRight = ViewHelper.dipToPix(context, 4);

		// add left button
		mBtnLeft = new ImageView(context);
		mBtnLeft.setImageResource(R.drawable.athentech_topbar_btn_back);
		mBtnLeft.setClickable(true);
		mBtnLeft.setAdjustViewBounds(true);
		addView(mBtnLeft);

		// text left button
		mBtnLeftText = new ViewTextClickable(context);
		mBtnLeftText.setBackgroundResource(R.drawable.athentech_topbar_btn_text);
		// The first state set that matches wins, so the pressed state is tested before focused;
		// pressed and disabled share one color, focused and plain enabled share the other.
		ColorStateList colorStates = new ColorStateList(new int[][]{{android.R.attr.state_pressed,
				android.R.attr.state_enabled}, {android.R.attr.state_focused, android.R.attr.state_enabled},
				{-android.R.attr.state_enabled}, {android.R.attr.state_enabled}}, new int[]{0xFF155C78, 0xFF28AADD,
				0xFF155C78, 0xFF28AADD});
		mBtnLeftText.setTextColor(colorStates);
		mBtnLeftText.setTextSize(14);
		// The same font asset is loaded again in initTitle and in each ProgressTextView.
		mBtnLeftText.setTypeface(Typeface.createFromAsset(context.getAssets(), "Gotham-Bold.otf"));
		mBtnLeftText.setGravity(Gravity.CENTER);
		// The text variant starts hidden; setBtnLeftStyle swaps it with the image button, and
		// onMeasure and onLayout handle only whichever one is visible.
		mBtnLeftText.setVisibility(GONE);
		mBtnLeftText.setBackgroundResource(RWrapper.drawable.athentech_topbar_btn_text);
		mBtnLeftText.setClickable(true);
		addView(mBtnLeftText);

		// add right button [
		mBtnRight = new ImageView(context) {
			// The badge is a separate view, so it must be redrawn whenever the right button's
			// touch or pressed state changes, or it keeps the old offset.
			@Override
			public boolean onTouchEvent(android.view.MotionEvent event) {
				mAthenaNumber.invalidate();
				return super.onTouchEvent(event);
			};
			@Override
			public void setPressed(boolean pressed) {
				mAthenaNumber.invalidate();
				super.setPressed(pressed);
			}
		};
		mBtnRight.setImageResource(R.drawable.athentech_topbar_btn_corr);
		mBtnRight.setClickable(true);
		mBtnRight.setAdjustViewBounds(true);
		addView(mBtnRight);

		// add athena number [
		mAthenaNumber = new TextView(context) {
			// Draws the badge shifted by mAthenaNumberTranslation while the right button is
			// pressed, matching the pressed look of the button.
			protected void onDraw(Canvas canvas) {
				if (mBtnRight.isPressed()) {
					canvas.translate(mAthenaNumberTranslation, mAthenaNumberTranslation);
				}

				super.onDraw(canvas);
			}
		};

		// set marker on false cause otherwise the onDraw method will not be called
		mAthenaNumber.setWillNotDraw(false);

		mAthenaNumber.setBackgroundResource(RWrapper.drawable.athentech_topbar_number);
		mAthenaNumber.setTextSize(10f);
		// Starts with the disabled color; setBtnRightEnabled switches between the lower-alpha and
		// higher-alpha white.
		mAthenaNumber.setTextColor(0x49FFFFFF);
		mAthenaNumber.setText("0");
		mAthenaNumber.setGravity(Gravity.CENTER);
		addView(mAthenaNumber);

		mAthenaNumberPosX = ViewHelper.dipToPix(context, -10f);
		mAthenaNumberPosY = ViewHelper.dipToPix(context, -7f);
		mAthenaNumberTranslation = ViewHelper.dipToPix(context, 1f);
		// ]

		mBackground = BitmapFactory.decodeResource(res, RWrapper.drawable.athentech_topbar_bg_top);
	}

	private void initSettingsMenu(Context context) {
		// add additional mViewSettingsMenu [
		mViewSettingsMenu = new ViewSettingsMenu(context);
		// The top padding of mBarHeight keeps the menu content below the bar; mBarHeight is
		// already set by init at this point.
		mViewSettingsMenu.setPadding(0, mBarHeight, 0, 0);
		mViewSettingsMenu.setVisibility(View.VISIBLE);
		addView(mViewSettingsMenu);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and handed to the menu, which owns its placement.
		View content = li.inflate(RWrapper.layout.view_settingsmenu_content, null);
		mViewSettingsMenu.setContentView(content);

		// init photosizes into this mechanism
		mPhotoSizes = new HelperRadioGroup();
		// rOrig holds the 2048x1536 button; it is checked as a default here, and the stored
		// settings may select another button further down.
		final RadioButton rOrig = (RadioButton) content.findViewById(RWrapper.id.rbtn_2048x1536);
		mPhotoSizes.addButton(rOrig);
		mPhotoSizes.addButton((RadioButton) content.findViewById(RWrapper.id.rbtn_original));
		mPhotoSizes.addButton((RadioButton) content.findViewById(RWrapper.id.rbtn_1600x1200));
		mPhotoSizes.addButton((RadioButton) content.findViewById(RWrapper.id.rbtn_800x600));
		mPhotoSizes.addButton((RadioButton) content.findViewById(RWrapper.id.rbtn_640x480));
		mPhotoSizes.addButton((RadioButton) content.findViewById(RWrapper.id.rbtn_custom));

		// add custom radiobutton to radio button group
		final RadioButton rCustom = (RadioButton) content.findViewById(RWrapper.id.rbtn_custom);
		mPhotoSizes.addButton(rCustom);
		// No listener is attached yet, so this default check writes nothing to the settings.
		rOrig.setChecked(true);

		mCustomPhotoSizeX = (EditText) content.findViewById(RWrapper.id.et_x);
		// Touching either size field selects the custom button; returning false lets the EditText
		// still handle the touch, so it gets focus and a cursor.
		mCustomPhotoSizeX.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					rCustom.setChecked(true);
				}
				return false;
			}
		});
		mCustomPhotoSizeY = (EditText) content.findViewById(RWrapper.id.et_y);
		mCustomPhotoSizeY.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					rCustom.setChecked(true);
				}
				return false;
			}
		});

		// Runs on every change of the checked button, including the restore further down, but acts
		// only when leaving the custom button.
		mPhotoSizes.addOnCheckedChangeListener(new HelperRadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton uncheckedButtonView, CompoundButton checkedButtonView) {
				// Closes the keyboard and drops focus only when custom was unchecked and another
				// size was checked, so switching between preset sizes does nothing here.
				if(checkedButtonView.getId() != RWrapper.id.rbtn_custom &&
						uncheckedButtonView.getId() == RWrapper.id.rbtn_custom){
					
					KeysUtils.closeOpenIME(context, mCustomPhotoSizeX.getApplicationWindowToken());
					KeysUtils.closeOpenIME(context, mCustomPhotoSizeY.getApplicationWindowToken());

					removeFocusFromTextViews();
				}
			}
		});

		// set about info onClickListener
		View e = content.findViewById(RWrapper.id.btn_about);
		e.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The application context must be a WDYApplication, because the about dialog's
				// configuration comes from its customization.
				WDYApplication<Customization> app = (WDYApplication<Customization>) getContext()
						.getApplicationContext();
				DialogAbout dlg = new DialogAbout(getContext(), app.getCustomization().getConfigViewAbout());
				dlg.show();
			}
		});

		// set help info onClickListener
		e = content.findViewById(RWrapper.id.btn_help);
		e.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the help page through a VIEW intent started from the controller's
				// activity, which leaves the choice of handling app to the system.
				Intent viewIntent = new Intent("android.intent.action.VIEW",
						Uri.parse("http://www.photo-support.example/android_support.html"));
				mController.getActivity().startActivity(viewIntent);
			}
		});

		// Needed for lost focus of touched TextViews
		setFocusable(true);
		// Making the bar focusable in touch mode gives removeFocusFromTextViews a place to move
		// focus, so the size fields lose focus and their cursors.
		setFocusableInTouchMode(true);
		removeFocusFromTextViews();

		// init the directories
		final TextView tvCurrentFolder = (TextView) content.findViewById(RWrapper.id.tv_current_folder);
		// A null export folder shows the not-set text instead of a path.
		String folder = mController.getActivity().getWDYApplication().getStateControl()
				.getBatchProcessorSettings().imageExportFolder;
		if (folder == null)
			folder = Android.getRString(this, RWrapper.string.athentech_view_settingsmenu_export_notset);
		tvCurrentFolder.setText(folder);
		Button btnChangeFolder = (Button) content.findViewById(RWrapper.id.btn_change_folder);
		btnChangeFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show directory chooser dialog
				final DialogDirectoryChooser ddc = new DialogDirectoryChooser(context, null,
						((Customization) mController.getCustomization()).getConfigDialogSpeechBallon());
				ddc.show();
				ddc.setListenerButtonSelect(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ddc.dismiss();
						File path = ddc.getCurrentPath();
						if (path != null) {
							ImageProcessorBatchHandler.BatchHandlerOptions bps = mController
									.getActivity().getWDYApplication().getStateControl().getBatchProcessorSettings();
							// The path string is written into the options object, which is then
							// handed back through setBatchProcessorSettings to store it.
							bps.imageExportFolder = path.getPath();
							mController.getActivity().getWDYApplication().getStateControl()
									.setBatchProcessorSettings(bps);

							tvCurrentFolder.setText(path.getPath());
						}

					}
				});
				ddc.setListenerButtonCancel(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ddc.dismiss();

					}
				});
			}
		});
		// Radio button group
		ImageProcessorBatchHandler.BatchHandlerOptions bps = mController.getActivity().getWDYApplication()
				.getStateControl().getBatchProcessorSettings();
		// select rbtn_original if scaleOptions are null meaning no scaling is done
		if (bps.scaleOptions == null) {
			mPhotoSizes.check(RWrapper.id.rbtn_original);
		}
		else if (bps.scaleOptions.scaleMode == BitmapScaleOptions.SCALE_NONE) {
			mPhotoSizes.check(RWrapper.id.rbtn_original);
		}
		else {
			// Presets are matched by width alone; any other width selects custom and copies both
			// sizes into the fields, for example 1024x768 gives custom with 1024 and 768.
			switch (bps.scaleOptions.x) {
			case 2048:
				mPhotoSizes.check(RWrapper.id.rbtn_2048x1536);
				break;
			case 1600:
				mPhotoSizes.check(RWrapper.id.rbtn_1600x1200);
				break;
			case 800:
				mPhotoSizes.check(RWrapper.id.rbtn_800x600);
				break;
			case 640:
				mPhotoSizes.check(RWrapper.id.rbtn_640x480);
				break;
			default:
				mPhotoSizes.check(RWrapper.id.rbtn_custom);
				setCustomPhotoSize(bps.scaleOptions.x, bps.scaleOptions.y);
				break;
			}
		}

		// From here on, every change of the checked button saves the matching scale options at
		// once; closing the menu saves them again.
		mPhotoSizes.addOnCheckedChangeListener(new HelperRadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton uncheckedButtonView, CompoundButton checkedButtonView) {
				saveSettingsSize(checkedButtonView.getId());
			}
		});

		// [ Social network share settings
		LoginButton btnLoginFacebook = (LoginButton) findViewById(RWrapper.id.btn_facebook);
		if (mController.getActivity().getSNFacebook() != null)
			mController.getActivity().getSNFacebook().initLoginButton(btnLoginFacebook);

		SNTwitterLoginButton btnLoginTwitter = (SNTwitterLoginButton) findViewById(RWrapper.id.btn_twitter);
		if (mController.getActivity().getSNTwitter() != null)
			mController.getActivity().getSNTwitter().initLoginButton(btnLoginTwitter);
		// ]

		ViewToggleButton btnShowPM = (ViewToggleButton) findViewById(RWrapper.id.btnShowPerformanceMetrics);
		// The toggle starts from the stored benchmark flag, and each change writes the new flag
		// back through the same fetch, change and store pattern.
		btnShowPM.setChecked(bps.benchmarkEnabled);
		btnShowPM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ImageProcessorBatchHandler.BatchHandlerOptions bps = mController
						.getActivity().getWDYApplication().getStateControl().getBatchProcessorSettings();
				bps.benchmarkEnabled = isChecked;
				mController.getActivity().getWDYApplication().getStateControl()
						.setBatchProcessorSettings(bps);
			}
		});
		// ]
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// a throwaway DynamicLayout is created on detach
		new DynamicLayout("base", new TextPaint(), 0, Layout.Alignment.ALIGN_NORMAL, 0, 0, false);
	}

	/**
	 * Maps a radio button id to scale options and stores the whole options object; an id that
	 * matches no button, such as none checked, sets the scale options to null, which init restores
	 * as the original size.
	 */
	private void saveSettingsSize(int id) {
		ImageProcessorBatchHandler.BatchHandlerOptions bps = mController.getActivity().getWDYApplication()
				.getStateControl().getBatchProcessorSettings();
		if (id == RWrapper.id.rbtn_2048x1536) {
			bps.scaleOptions = new BitmapScaleOptions(BitmapScaleOptions.SCALE_FIT_INSIDE_ROTATE, 2048, 1536);
			FlurryAgent.logEvent("In settings, choosen size: 2048 / 1536");
		}
		else if (id == RWrapper.id.rbtn_original) {
			// Original keeps the SCALE_NONE mode with zero sizes; init checks the original button
			// both for this mode and for null options.
			bps.scaleOptions = new BitmapScaleOptions(BitmapScaleOptions.SCALE_NONE, 0, 0);
			FlurryAgent.logEvent("In settings, choosen size: original");
		}
		else if (id == RWrapper.id.rbtn_1600x1200) {
			bps.scaleOptions = new BitmapScaleOptions(BitmapScaleOptions.SCALE_FIT_INSIDE_ROTATE, 1600, 1200);
			FlurryAgent.logEvent("In settings, choosen size: 1600 / 1200");
		}
		else if (id == RWrapper.id.rbtn_800x600) {
			bps.scaleOptions = new BitmapScaleOptions(BitmapScaleOptions.SCALE_FIT_INSIDE_ROTATE, 800, 600);
			FlurryAgent.logEvent("In settings, choosen size: 800 / 600");
		}
		else if (id == RWrapper.id.rbtn_640x480) {
			bps.scaleOptions = new BitmapScaleOptions(BitmapScaleOptions.SCALE_FIT_INSIDE_ROTATE, 640, 480);
			FlurryAgent.logEvent("In settings, choosen size: 640 / 480");
		}
		else if (id == RWrapper.id.rbtn_custom) {
			// For the custom button the fields are read through the getters, which can rewrite an
			// empty or bad field, for example an empty width field becomes 480 and the size
			// 480x360.
			bps.scaleOptions = new BitmapScaleOptions(BitmapScaleOptions.SCALE_FIT_INSIDE_ROTATE, getCustomPhotoSizeX(),
					getCustomPhotoSizeY());
			FlurryAgent.logEvent("In settings, choosen size: custom");
		}
		else {
			bps.scaleOptions = null;
		}
		// Nothing is stored until this call; the branches above only change the fetched object.
		mController.getActivity().getWDYApplication().getStateControl().setBatchProcessorSettings(bps);

	}

	/**
	 * Wraps the given listener so the bar's own work always runs, and null is allowed, as init
	 * passes; each call replaces the previous wrapper.
	 */
	public void setSettingsMenuListener(final ViewSettingsMenu.ViewSettingsMenuListener l) {
		mViewSettingsMenu.setListener(new ViewSettingsMenu.ViewSettingsMenuListener() {

			@Override
			public void onMenuOpening() {
				if (null != l) {
					l.onMenuOpening();
				}
				// Logs an event on every opening, whether or not a listener is set.
				FlurryAgent.logEvent("Options");
			}

			@Override
			public void onMenuOpened() {
				if (null != l) {
					l.onMenuOpened();
				}
			}

			@Override
			public void onMenuClosing() {
				// Saves the size before forwarding, so the listener already sees the stored size,
				// including custom values typed since the last radio change.
				saveSettingsSize(mPhotoSizes.getCheckedRadioButtonId());
				if (null != l) {
					l.onMenuClosing();
				}
			}

			@Override
			public void onMenuClosed() {
				if (null != l) {
					l.onMenuClosed();
				}
			}
		});
	}

	/**
	 * The fields lose focus first, then the bar takes it, which works because init made the bar
	 * focusable in touch mode.
	 */
	private void removeFocusFromTextViews() {
		mCustomPhotoSizeX.clearFocus();
		mCustomPhotoSizeY.clearFocus();
		requestFocus();
	}

	/**
	 * An empty field is filled with 480 before parsing, so the field then shows the value used.
	 * Text that is not a whole number or does not fit an int is replaced the same way.
	 */
	private int getCustomPhotoSizeX() {
		if (mCustomPhotoSizeX.getText().toString().equals("")) {
			mCustomPhotoSizeX.setText("480");
		}
		try {
			return Integer.parseInt(mCustomPhotoSizeX.getText().toString());
		}
		catch (NumberFormatException e) {
			mCustomPhotoSizeX.setText("480");
			return 480;
		}
	}

	/**
	 * Same handling as the width getter with 360 as default; for example text such as "abc" is
	 * replaced by 360 and 360 is returned.
	 */
	private int getCustomPhotoSizeY() {
		if (mCustomPhotoSizeY.getText().toString().equals("")) {
			mCustomPhotoSizeY.setText("360");
		}
		try {
			return Integer.parseInt(mCustomPhotoSizeY.getText().toString());
		}
		catch (NumberFormatException e) {
			mCustomPhotoSizeY.setText("360");
			return 360;
		}
	}

	/**
	 * Only writes the two numbers as text; it does not check the custom button, which init does
	 * separately.
	 */
	private void setCustomPhotoSize(final int x, final int y) {
		mCustomPhotoSizeX.setText("" + x);
		mCustomPhotoSizeY.setText("" + y);
	}

	public void hideSettingsMenu() {
		// Uses a fixed 500 ms animation; the overload below takes a caller's duration.
		mViewSettingsMenu.hide(500L);
	}

	public void hideSettingsMenu(long animDuration) {
		mViewSettingsMenu.hide(animDuration);
	}

	public void showSettingsMenu() {
		// Same fixed 500 ms duration as hideSettingsMenu.
		mViewSettingsMenu.show(500L);
	}

	public void showSettingsMenu(long animDuration) {
		mViewSettingsMenu.show(animDuration);
	}

	public void closeSettingsMenu() {
		mViewSettingsMenu.closeMenu();
	}

	/**
	 * Sets up four title views that alternate so a new title fades in while the old one fades out;
	 * only the first text view starts inside the switcher, the other three enter through
	 * changeView.
	 */
	private void initTitle(Context context) {
		mTitleSwitcher = new ViewSwitcher(context);

		AlphaAnimation animIn = new AlphaAnimation(0f, 1f);
		animIn.setDuration(ANIM_IN_DURATION);
		mTitleSwitcher.setInAnimation(animIn);

		AlphaAnimation animOut = new AlphaAnimation(1f, 0f);
		animOut.setDuration(ANIM_OUT_DURATION);
		mTitleSwitcher.setOutAnimation(animOut);

		addView(mTitleSwitcher);
		// Ids 0 to 3 are given in order to the two text views and the two progress views.
		int currentViewId = 0;
		mTitleTextFirst = new TextViewFitSize(context);
		mTitleTextFirst.setText(mStandardTitleText);
		mTitleTextFirst.setTextSize(mTitleTextSize);
		mTitleTextFirst.setGravity(Gravity.CENTER);
		mTitleTextFirst.setTypeface(Typeface.createFromAsset(context.getAssets(), "Gotham-Bold.otf"));

		mTitleTextFirst.setId(currentViewId++);
		mTitleSwitcher.addView(mTitleTextFirst, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mTitleTextSecond = new TextViewFitSize(context);
		// This placeholder is replaced by setTitle before the view is shown.
		mTitleTextSecond.setText("SecondTitle");
		mTitleTextSecond.setTextSize(mTitleTextSize);
		mTitleTextSecond.setGravity(Gravity.CENTER);
		mTitleTextSecond.setTypeface(Typeface.createFromAsset(context.getAssets(), "Gotham-Bold.otf"));

		mTitleTextSecond.setId(currentViewId++);
		mTitleTextSecond.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// One FrameLayout params object centers both progress views inside the switcher, which is
		// a FrameLayout.
		final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.CENTER;

		mTitleProgressTextViewFirst = new ProgressTextView(context, true);
		mTitleProgressTextViewFirst.setId(currentViewId++);
		mTitleProgressTextViewFirst.setLayoutParams(flp);

		mTitleProgressTextViewSecond = new ProgressTextView(context, true);
		mTitleProgressTextViewSecond.setId(currentViewId++);
		mTitleProgressTextViewSecond.setLayoutParams(flp);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = mBarHeight;

		int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
		int hSpec = MeasureSpec.makeMeasureSpec(mBtnHeight, MeasureSpec.EXACTLY);
		if (mBtnLeftText.getVisibility() == View.VISIBLE) {
			mBtnLeftText.measure(wSpec, hSpec);
		}
		else {
			mBtnLeft.measure(wSpec, hSpec);
		}
		mBtnRight.measure(wSpec, hSpec);
		// The menu gets the parent's own height spec, and its measured height becomes this view's
		// height below.
		mViewSettingsMenu.measure(wSpec, heightMeasureSpec);

		wSpec = MeasureSpec.makeMeasureSpec(
				w - mBtnRight.getMeasuredWidth() - mBtnLeft.getMeasuredWidth() - 4 * mBtnMarginLeftRight,
				MeasureSpec.EXACTLY);
		hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		// The title switcher is exactly as tall as the bar, so the title centers vertically in the
		// bar.
		mTitleSwitcher.measure(wSpec, hSpec);

		wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
		hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
		mAthenaNumber.measure(wSpec, hSpec);

		setMeasuredDimension(w, mViewSettingsMenu.getMeasuredHeight());
	}

//==============================================================================
// Methods
//==============================================================================
	
	private void processAction(Runnable action) {
		// Throttles title changes: the first call schedules mSetActionToEnd after 750 ms, and
		// calls before it fires replace the pending action, for example "A" at 0 ms and "B" at 200
		// ms show only "B" at 750 ms.
		if (mIsActionRunning) {

			mTitleCurrentAction = action;

		}
		else {

			mTitleCurrentAction = action;
			mIsActionRunning = true;
			postDelayed(mSetActionToEnd, 750);
		}
	}

	/**
	 * The pending action and the running flag are plain fields, read and written both by
	 * processAction and by the runnable that postDelayed runs on the UI thread.
	 */
	private Runnable mTitleCurrentAction = null;
	private boolean mIsActionRunning = false;
	private Runnable mSetActionToEnd = new Runnable() {

		@Override
		public void run() {
			// Runs the most recent action once, then clears the flag so the next processAction
			// call starts a new 750 ms wait.
			if (null != mTitleCurrentAction) {
				mTitleCurrentAction.run();
				mTitleCurrentAction = null;
			}
			mIsActionRunning = false;
		}
	};

	private void changeView(View view) {
		// ViewSwitcher holds at most two children and throws on a third, so the hidden child is
		// removed before the new view is added; showNext then fades the new view in and the shown
		// one out.
		View old = mTitleSwitcher.getNextView();
		mTitleSwitcher.removeView(old);
		mTitleSwitcher.addView(view);
		mTitleSwitcher.showNext();
	}

	public void setTitle(final String title) {

		processAction(new Runnable() {

			@Override
			public void run() {
				// Fills whichever text view is not shown, so the visible title keeps its text
				// during the fade; when a progress view is shown, mTitleTextFirst is used.
				if (mTitleSwitcher.getCurrentView() == mTitleTextFirst) {
					mTitleTextSecond.setText(title);
					changeView(mTitleTextSecond);
				}
				else {
					mTitleTextFirst.setText(title);
					changeView(mTitleTextFirst);
				}
			}
		});
	}

	public void setTitleIndeterminateProgress(final String title) {
		processAction(new Runnable() {

			@Override
			public void run() {
				// Alternates the two progress views the same way; when a plain text title is
				// shown, the second progress view is used.
				if (mTitleSwitcher.getCurrentView() == mTitleProgressTextViewSecond) {
					mTitleProgressTextViewFirst.getTextView().setText(title);
					changeView(mTitleProgressTextViewFirst);
				}
				else {
					mTitleProgressTextViewSecond.getTextView().setText(title);
					changeView(mTitleProgressTextViewSecond);
				}
			}
		});
	}

	public void setTitleIntermediateProgress(final float progress) {
	}

	public void setTitleIntermediateProgress(final String title, final float progress) {
	}

	public void setTitleToStandard() {
		// Goes through the same 750 ms throttle as any other title change.
		setTitle(mStandardTitleText);
	}

	public void destroy() {
		// After this mBackground is null, so the bar must not be drawn again.
		mBackground.recycle();
		mBackground = null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = getWidth();
		int h = mBarHeight;

		mViewBG.layout(0, 0, w, h);

		int left = w / 2 - mTitleSwitcher.getMeasuredWidth() / 2;
		mTitleSwitcher.layout(left, 0, left + mTitleSwitcher.getMeasuredWidth(), mBarHeight);

		// Centers the buttons vertically, for example a 50dp bar and 40dp buttons give a top of
		// 5dp.
		int top = h / 2 - mBtnHeight / 2;
		if (mBtnLeftText.getVisibility() == View.VISIBLE) {
			mBtnLeftText.layout(mBtnMarginLeftRight, top, mBtnMarginLeftRight + mBtnLeftText.getMeasuredWidth(), top
					+ mBtnLeftText.getMeasuredHeight());
		}
		else {
			mBtnLeft.layout(mBtnMarginLeftRight, top, mBtnMarginLeftRight + mBtnLeft.getMeasuredWidth(), top
					+ mBtnLeft.getMeasuredHeight());
		}
		mBtnRight.layout(w - mBtnRight.getMeasuredWidth() - mBtnMarginLeftRight, top, w - mBtnMarginLeftRight, top
				+ mBtnRight.getMeasuredHeight());

		// The badge is placed from the right button's new position, so the right button must be
		// laid out first.
		left = mBtnRight.getLeft() + mAthenaNumberPosX;
		top = mBtnRight.getTop() + mAthenaNumberPosY;
		mAthenaNumber.layout(left, top, left + mAthenaNumber.getMeasuredWidth(), top + mAthenaNumber.getMeasuredHeight());

		// The menu is centered horizontally, because it was measured with AT_MOST the full width
		// and may be narrower.
		left = w / 2 - mViewSettingsMenu.getMeasuredWidth() / 2;
		top = 0;
		mViewSettingsMenu.layout(left, top, left + mViewSettingsMenu.getMeasuredWidth(), top
				+ mViewSettingsMenu.getMeasuredHeight());
	}
	public int getSolidHeight() {
		// The bar height plus whatever height the menu reports as solid.
		return mBarHeight + mViewSettingsMenu.getSolidHeight();
	}
	
	public void setListenerBtnLeft(OnClickListener l) {
		// Both left variants share one listener, so the back and cancel styles dispatch to the
		// same handler.
		mBtnLeft.setOnClickListener(l);
		mBtnLeftText.setOnClickListener(l);
	}

	public void setListenerBtnRight(OnClickListener l) {
		mBtnRight.setOnClickListener(l);
	}

	/**
	 * Screen position combined with measured size; before the first layout the result is an empty
	 * rectangle.
	 */
	public Rect getBtnRightBoundsOnScreen() {
		int[] loc = new int[2];
		mBtnRight.getLocationOnScreen(loc);
		return new Rect(loc[0], loc[1], loc[0] + mBtnRight.getMeasuredWidth(), loc[1] + mBtnRight.getMeasuredHeight());
	}

	public Rect getBtnLeftBoundsOnScreen() {
		int[] loc = new int[2];
		mBtnLeft.getLocationOnScreen(loc);
		return new Rect(loc[0], loc[1], loc[0] + mBtnLeft.getMeasuredWidth(), loc[1] + mBtnLeft.getMeasuredHeight());
	}

	public void setBtnRightEnabled(boolean enabled) {
		mBtnRight.setEnabled(enabled);
		mAthenaNumber.setEnabled(enabled);
		// The badge text turns brighter when enabled and falls back to the start color when
		// disabled.
		mAthenaNumber.setTextColor(enabled ? 0xD8FFFFFF : 0x49FFFFFF);
	}

	public void setAthenaNumber(int number) {
		mAthenaNumber.setText(number + "");
	}

	/**
	 * The image changes without a new layout, because the right button keeps the same place in the
	 * bar.
	 */
	public void setBtnRightStyle(int style) {
		switch (style) {
		case BTN_RIGHT_CORRECT:
			mBtnRight.setImageResource(R.drawable.athentech_topbar_btn_corr);
			mAthenaNumber.setVisibility(View.VISIBLE);
			break;
		case BTN_RIGHT_SHARE:
			mBtnRight.setImageResource(R.drawable.athentech_topbar_btn_share);
			mAthenaNumber.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * A new layout is needed because onMeasure and onLayout choose between the image and text
	 * button by visibility.
	 */
	public void setBtnLeftStyle(int style) {
		switch (style) {
		case BTN_LEFT_BACK:
			mBtnLeft.setVisibility(View.VISIBLE);
			mBtnLeftText.setVisibility(View.GONE);
			break;
		case BTN_LEFT_CANCEL:
			mBtnLeft.setVisibility(View.GONE);
			mBtnLeftText.setText(RWrapper.string.athentech_view_benchmark_cancel);
			mBtnLeftText.setVisibility(View.VISIBLE);
			break;
		}
		requestLayout();
	}

	public void setBtnRightVisible(boolean visible) {
		if (visible)
			mBtnRight.setVisibility(View.VISIBLE);
		else
			mBtnRight.setVisibility(View.GONE);
	}

	@Override
	public List<Tooltip> getTooltips() {

		List<Tooltip> tips = new ArrayList<Tooltip>(1);

		int leftHotSpotX = mBtnLeft.getLeft() + mBtnLeft.getWidth();
		int leftHotSpotY = mBtnLeft.getTop() + mBtnLeft.getHeight() / 2;
		String rString = Android.getRString(this, RWrapper.string.athentech_tooltip_cancelandstartover);
		tips.add(new TTHotSpot(leftHotSpotX, leftHotSpotY, rString, 0));

		int rightHotSpotX = mBtnRight.getLeft() + mBtnRight.getWidth() / 2;
		int rightHotSpotY = mBtnRight.getTop() + mBtnRight.getHeight() / 2;
		String rString1 = Android.getRString(this, RWrapper.string.athentech_tooltip_saveandshare);
		tips.add(new TTHotSpot(rightHotSpotX, rightHotSpotY, rString1, 1));

		return tips;
	}

//==============================================================================
// Inner types
//==============================================================================
	
	private class ProgressTextView extends LinearLayout {
		private ProgressBar mProgressBar;
		private TextView mTextView;

		/**
		 * A horizontal row, centered, with an 18dp indeterminate spinner and a single-line title
		 * text, each with 4dp side margins.
		 */
		public ProgressTextView(Context context, boolean textIsRightOfProgress) {
			super(context);

			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);

			mProgressBar = new ProgressBar(context);
			mProgressBar.setIndeterminate(true);
			LinearLayout.LayoutParams lp = new LayoutParams(ViewHelper.dipToPix(context, 18f),
					ViewHelper.dipToPix(context, 18f));
			lp.setMargins(ViewHelper.dipToPix(context, 4f), 0, ViewHelper.dipToPix(context, 4f), 0);
			addView(mProgressBar, lp);

			mTextView = new TextViewFitSize(context);
			mTextView.setText("no text");
			mTextView.setTextSize(mTitleTextSize);
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setMaxLines(1);
			mTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "Gotham-Bold.otf"));
			LinearLayout.LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.setMargins(ViewHelper.dipToPix(context, 4f), 0, ViewHelper.dipToPix(context, 4f), 0);
			// index -1 appends the text after the progress bar, 0 puts it in front
			addView(mTextView, textIsRightOfProgress ? -1 : 0, lp1);
		}

		public TextView getTextView() {
			return mTextView;
		}

	}

	/**
	 * A single-line TextView that shrinks its text to fit the given width, for example a 400px
	 * natural width in a 300px slot turns 22sp into 16.5sp.
	 */
	private class TextViewFitSize extends TextView {
		public TextViewFitSize(Context context) {
			super(context);
			setMaxLines(1);
		};

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Resets to the full size each pass, so a shorter title set later can grow back.
			setTextSize(mTitleTextSize);
			final int w = MeasureSpec.getSize(widthMeasureSpec);
			// The first pass uses an unspecified width spec to get the natural single-line width
			// of the text at full size.
			final int wSpec = MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT,
					MeasureSpec.UNSPECIFIED);
			final int hSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);

			super.onMeasure(wSpec, hSpec);
			if (this.getMeasuredWidth() > w) {
				setTextSize(((float) w) / (this.getMeasuredWidth()) * mTitleTextSize);
			}

			// Measures again with the real specs so the final size follows the parent's
			// constraints.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
