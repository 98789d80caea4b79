/*
 * Builds a start screen in code: a tiled bottom bar, an app version label, an optional bottom
 * logo, a centered logo above a subtitle whose pieces alternate between light and medium fonts,
 * and a centered loading text, all from resource ids in the configuration object. Whenever the
 * size switches between landscape and portrait, it decodes a background bitmap sized for the
 * screen, recycles the previous one and installs the new one as this view's background. Measuring
 * may take two passes: if the logos don't fit above the bottom bar and version label, their
 * heights shrink by one shared factor and the subtitle text scales with the center logo.
 */
package de.brilaro.athentech.perfectlyclear.ui.views;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.ActivityPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.lib.graphics.Tileable;
import de.brilaro.lib.graphics.drawable.BitmapDrawableStretchable;
import de.brilaro.lib.utils.image.Image;
import de.brilaro.lib.widget.ViewHelper;

import java.util.Locale;

public class ViewStartEmpty extends RelativeLayout {
	
	/**
	 * Fixed ids let the RelativeLayout rules below, such as ABOVE, refer to sibling views.
	 */
	private static final int ID_BotBarBackground = 100;
	private static final int ID_BotBarBackgroundTop = 101;
	private static final int ID_ShowHelp = 102;
	private static final int ID_TextAppVersion = 103;
	private static final int ID_SlidingRow = 104;
	private static final int ID_CenterLogo = 105;
	private static final int ID_BottomLogo = 106;
	
	private ActivityPerfectlyClear mContext;
	private Customization.ConfigViewStart mConfig;
	private TextView mTextAppVersion;
	/**
	 * Bottom bar height (76 dip in pixels), shared by the tiled bar view, the bottom row and the
	 * fit check in onMeasure.
	 */
	private final int mBotBarHeight;
	private ImageView mBotBarBackground;
	private Bitmap mBackground;
	private ImageView mCenterLogo;
	private ImageView mBottomLogo;
	/**
	 * Intrinsic width of the center logo drawable; onMeasure divides the measured width by it to
	 * get the logo's horizontal scale.
	 */
	private int mCenterLogoRealWidth;
	private TextView[] mSubTitle;
	private LinearLayout mSubTitleLL;
	private Bitmap mLargeBG;
	/**
	 * Holds the last orientation code (0 before the first size, 1 landscape, 2 portrait) so
	 * onSizeChanged reloads the background only when the orientation flips.
	 */
	private int mBackgroundBitmapMaxWidthOrHeight = 0;
	/**
	 * Base subtitle size in sp; onMeasure multiplies it by the center logo's scale.
	 */
	private final float mSubTitleTextSize = 30f;
	protected TextView mTextLoading;

	public ViewStartEmpty(ActivityPerfectlyClear context, Customization.ConfigViewStart config) {
		super(context);
		mContext = context;
		mConfig = config;
		mBotBarHeight = ViewHelper.dipToPix(context, 76);
		init(context);
		// Phone-sized screens are locked to portrait; tablet-sized screens keep the orientation
		// the activity already allows.
		if(!ViewHelper.isScreenTabletSize(context)) {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    
		}
	}

	public void disableSlidingRow() {
	}
	
	
	private void init(Context context) {
		// Clears the will-not-draw flag so the framework runs this layout's own drawing as well as
		// its children's.
		setWillNotDraw(false);
		
		Resources res = getContext().getResources();
		R.drawable drawables = RWrapper.drawable;
		mBackground = BitmapFactory.decodeResource(res, drawables.athentech_start_botbar_bg);

		// The bar view paints the bar bitmap itself, tiled across the width and stretched over the
		// height of its bounds.
		mBotBarBackground = new ImageView(context) {
			
			@Override
			protected void onDraw(Canvas canvas) {
				Tileable.tileHorSloppyStretchVer(mBackground, canvas, 0, 0, getWidth(), getHeight(), null);
			}
		};
		mBotBarBackground.setWillNotDraw(false);
		mBotBarBackground.setId(ID_BotBarBackground);
		mBotBarBackground.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mBotBarHeight);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(mBotBarBackground, lp);
		
		mTextAppVersion = new TextView(context);
		mTextAppVersion.setId(ID_TextAppVersion);
		mTextAppVersion.setTextSize(13);
		mTextAppVersion.setTextColor(0xffc5c5c5);
		mTextAppVersion.setPadding(ViewHelper.dipToPix(context, 10), 0, 0, ViewHelper.dipToPix(context, 15));
		mTextAppVersion.setTypeface(Typeface.DEFAULT_BOLD);
		// The label stays empty when no package info is available; otherwise versionName "2.1"
		// shows as "V 2.1".
		PackageInfo pi = mContext.getWDYApplication().getApplicationPackageInfo();
		if(pi != null) {
			mTextAppVersion.setText("V "+pi.versionName);
		}
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A negative bottom margin pushes the label 20 dip down into the top of the bottom bar.
		lp.bottomMargin = ViewHelper.dipToPix(context, - 20);
		lp.addRule(ABOVE, ID_BotBarBackground);
		addView(mTextAppVersion, lp);
		
		// A value of -1 means no bottom logo; mBottomLogo then stays null, and every later use
		// checks for that.
		if(mConfig.drawableResBottomLogo != -1) {
			mBottomLogo = new ImageView(context);
			mBottomLogo.setId(ID_BottomLogo);
			mBottomLogo.setImageResource(mConfig.drawableResBottomLogo);
			mBottomLogo.setScaleType(ImageView.ScaleType.CENTER);
			mBottomLogo.setAdjustViewBounds(true);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ABOVE, ID_TextAppVersion);
			lp.addRule(ALIGN_PARENT_LEFT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			addView(mBottomLogo, lp);
		}

		// Vertical column anchored to the top, holding the center logo and the subtitle row.
		LinearLayout llc = new LinearLayout(context);
		llc.setOrientation(LinearLayout.VERTICAL);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		lp.addRule(ABOVE, ID_SlidingRow);
		lp.topMargin = ViewHelper.dipToPix(context, 40);
		// Side margins are half the top margin, e.g. a 40 dip top of 80 px gives 40 px on each
		// side.
		lp.leftMargin = lp.topMargin/2;
		lp.rightMargin = lp.leftMargin;
		addView(llc, lp);

		
		// Loaded as a drawable rather than through setImageResource so its intrinsic width can be
		// kept for scaling.
		Drawable drawableCenterLogo = res.getDrawable(mConfig.drawableResCenterLogo);
		mCenterLogoRealWidth = drawableCenterLogo.getIntrinsicWidth();
		
		mCenterLogo = new ImageView(context);
		mCenterLogo.setId(ID_CenterLogo);
		mCenterLogo.setImageDrawable(drawableCenterLogo);
		mCenterLogo.setScaleType(ImageView.ScaleType.CENTER);
		mCenterLogo.setAdjustViewBounds(true);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		llc.addView(mCenterLogo, llp);

		mSubTitleLL = new LinearLayout(context);
		mSubTitleLL.setOrientation(LinearLayout.HORIZONTAL);
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.topMargin = ViewHelper.dipToPix(context, mConfig.subtitleMarginTopDIP);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		llc.addView(mSubTitleLL, llp);
		// Any tag-like markup "<...>" acts as a separator, e.g. "Perfectly <b>Clear</b>" gives
		// "Perfectly " and "Clear"; even pieces get the light font, odd pieces the medium font.
		String[] st = res.getString(mConfig.stringResSubtitle).split("(<[^>]+>)");
		mSubTitle = new TextView[st.length];
		for (int i = 0; i < st.length; i++) {
			TextView tv = mSubTitle[i] = new TextView(context);
			tv.setText(st[i]);
			tv.setTextColor(0xffffffff);
			tv.setTextSize(mSubTitleTextSize);
			tv.setPadding(0, ViewHelper.dipToPix(context, 10), 0, 0);
			if (i % 2 == 0) {
				tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "Gotham-Light.otf"));
			} else {
				tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "Gotham-Medium.otf"));
			}			
			mSubTitleLL.addView(tv);
		}

		// Horizontal row with centered gravity, the same height as the bottom bar and laid over
		// it.
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mBotBarHeight);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(ll, lp);

		TextView tvLoading = mTextLoading = new TextView(context);
		R.string strings = RWrapper.string;
		tvLoading.setText(strings.athentech_view_startempty_loading);
		tvLoading.setTextColor(0xffffffff);
		Typeface tooltipTypeface;
		float textSize;
		// Portuguese uses a different font and a smaller size
		if (Locale.getDefault().getLanguage().equals("pt")) {
			tooltipTypeface = Typeface.createFromAsset(context.getAssets(), "LiberationSans-Italic.ttf");
			textSize = 21;
		} else {
			tooltipTypeface = Typeface.createFromAsset(context.getAssets(), "LadylikeBB.ttf");
			textSize = 30;
		}
		tvLoading.setTextSize(textSize);
		tvLoading.setTypeface(tooltipTypeface);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The loading text is centered in the whole view, not in the bottom bar.
		lp.addRule(CENTER_IN_PARENT);
		addView(tvLoading, lp);
	}

	/**
	 * Returns the smallest configured background that covers the size along both axes for its
	 * orientation, falling back to the large image subsampled for width w; e.g. portrait 720x1280
	 * fails the 320 check and takes the 750x1200 image, while landscape 1920x1080 exceeds 768 in
	 * height and falls back.
	 */
	private Bitmap pickBestBackground(int w, int h) {
		boolean isLandscape = w>h;
		if(isLandscape) {
			
			if(h <= 320) {
				if(w <= 600) {
					return BitmapFactory.decodeResource(getResources(), mConfig.drawableResBackground_512x320);					
				} 
			}
			
			if(h <= 768) {
				if(w <= 1366) {
					return BitmapFactory.decodeResource(getResources(), mConfig.drawableResBackground_1200x750);					
				} 
			}
		}
		else {
			
			if(w <= 320) {
				if(h <= 600) {
					return BitmapFactory.decodeResource(getResources(), mConfig.drawableResBackground_320x512);					
				} 
			}
			
			if(w <= 768) {
				if(h <= 1366) {
					return BitmapFactory.decodeResource(getResources(), mConfig.drawableResBackground_750x1200);					
				} 
			}
		}
		
		return Image.loadSubsampledBitmapFromRes(getContext().getResources(), mConfig.drawableResBackground_1920x1200, w);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Square sizes count as portrait (code 2).
		int rot = w>h ? 1 : 2;
		if(rot!=mBackgroundBitmapMaxWidthOrHeight) {
			mBackgroundBitmapMaxWidthOrHeight = rot;
			
			// Frees the previous bitmap's pixel memory before a new one is decoded.
			if(mLargeBG != null) {
				mLargeBG.recycle();
			}
			
			mLargeBG = pickBestBackground(w, h);
			
			if(mLargeBG != null) {
				// A bitmap exactly 1920 px wide is drawn at its own size, centered in the view;
				// any other width goes to BitmapDrawableStretchable.
				if(mLargeBG.getWidth()==1920) {
					BitmapDrawable bg = new BitmapDrawable(mLargeBG);
					bg.setGravity(Gravity.CENTER);
					setBackgroundDrawable(bg);
				} else { 
					BitmapDrawableStretchable bg = new BitmapDrawableStretchable(mLargeBG);
					setBackgroundDrawable(bg);
				}
			}		
		}
		// The background is replaced before the superclass handles the size change.
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Frees the background bitmap's pixels once the view leaves its window.
		if(mLargeBG != null) {
			mLargeBG.recycle();
		}
	}
	
	/**
	 * Returns a fixed point 20 dip right and 20 dip down from the origin, in pixels.
	 */
	public Point getNose() {
		Point p = new Point();
		p.x = ViewHelper.dipToPix(getContext(), 20);
		p.y = ViewHelper.dipToPix(getContext(), 20);
		return p;
	}

	/**
	 * Logo heights are reset to WRAP_CONTENT first so each pass starts from natural sizes rather
	 * than a height shrunk on an earlier pass.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		((LinearLayout.LayoutParams) mCenterLogo.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
		if(mBottomLogo != null) {
			((RelativeLayout.LayoutParams) mBottomLogo.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		//Check for correct Scaling:
		float centerLogoScaleX = (float)mCenterLogo.getMeasuredWidth()/mCenterLogoRealWidth;
		// Height left for the logos, e.g. 800 px total minus a 152 px bar and a 40 px label leaves
		// 608 px.
		int spaceLeftY = MeasureSpec.getSize(heightMeasureSpec)-mBotBarHeight-mTextAppVersion.getMeasuredHeight();
		int spaceNeeded = mCenterLogo.getMeasuredHeight();
		if(mBottomLogo != null) {
			spaceNeeded += mBottomLogo.getMeasuredHeight();
		}
		// A second pass is needed when the center logo was measured at other than its natural
		// width, or when the logos don't fit.
		if((centerLogoScaleX != 1 || spaceLeftY < spaceNeeded)) {
			if(spaceLeftY < spaceNeeded) {
				// One factor for both logos, e.g. 608 px left for 760 px needed gives 0.8, so a
				// 500 px center logo is set to 400 px.
				float scale = (float)spaceLeftY/spaceNeeded;
				((LinearLayout.LayoutParams) mCenterLogo.getLayoutParams()).height = 
						(int) (mCenterLogo.getMeasuredHeight() * scale); 
				
				if(mBottomLogo != null) {
					((RelativeLayout.LayoutParams) mBottomLogo.getLayoutParams()).height = 
							(int) (mBottomLogo.getMeasuredHeight() * scale); 
				}
				
				// The horizontal scale assumes the width shrinks by the same factor, e.g. 600 px
				// measured at 600 px real width gives 0.8, so subtitles become 24 sp.
				centerLogoScaleX = mCenterLogo.getMeasuredWidth()*scale/mCenterLogoRealWidth;
			}
			
			for (int i = 0; i < mSubTitle.length; i++) {
				TextView tv = mSubTitle[i];
				tv.setTextSize(mSubTitleTextSize*centerLogoScaleX);
			}
			
			// Measures again with the shrunken heights and new text sizes.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Black is painted under the background and the children so any area they leave uncovered
		// stays black.
		canvas.drawColor(0xff000000);
		super.draw(canvas);
	}
}
