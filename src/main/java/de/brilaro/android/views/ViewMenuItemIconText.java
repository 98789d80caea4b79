/*
 * A horizontal menu row with an icon and a white 18sp label, plus a nested item model that builds
 * or reuses such rows. Pressing fills the row with translucent black. On release, an
 * AlphaAnimation fades that fill out, and draw drives it by hand, invalidating each frame until
 * the animation ends. MenuItemIconText holds resource ids or a literal string, an enabled flag and
 * an optional click runnable. Its getView applies these to a new or recycled row, where a negative
 * id hides the icon or the text.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IOnClickRunnable;
import de.brilaro.android.core.ui.model.IViewWithText;
import de.brilaro.android.core.ui.model.IViewable;

public class ViewMenuItemIconText extends LinearLayout implements
		IViewWithText
{
	private final int		MAX_ICON_SIZE_DIP	= 48;
	private final int		COLOR_SELECTION_A	= 50;
	private final int		COLOR_SELECTION_R	= 0x0;
	private final int		COLOR_SELECTION_G	= 0x0;
	private final int		COLOR_SELECTION_B	= 0x0;
	/**
	 * Black at alpha 50 out of 255, used as the pressed fill and as the starting alpha of the
	 * fade.
	 */
	private final int		COLOR_SELECTION_ARGB	= Color.argb(COLOR_SELECTION_A,
			COLOR_SELECTION_R, COLOR_SELECTION_G, COLOR_SELECTION_B);

	private ImageView		mIcon;
	private TextView		mText;
	private AlphaAnimation	mAnimSelection;
	private Transformation	mTransformation;

	public ViewMenuItemIconText(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setWillNotDraw(false);

		setMinimumHeight(UIProperties.dipToPix(MAX_ICON_SIZE_DIP));

		mIcon = new ImageView(context);
		mIcon.setAdjustViewBounds(false);
		mIcon.setMaxWidth(UIProperties.dipToPix(MAX_ICON_SIZE_DIP));

		// A 30dp icon with 9dp margins above and below fills 9 + 30 + 9 = 48dp, matching the
		// minimum row height.
		int is = UIProperties.dipToPix(30);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(is, is);
		int is2 = UIProperties.dipToPix(9);
		int ih = UIProperties.dipToPix(8);
		lp.setMargins(ih, is2, ih, is2);

		addView(mIcon, lp);

		mText = new TextView(context);
		mText.setTextColor(Color.WHITE);
		mText.setTextSize(18);
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.leftMargin = UIProperties.dipToPix(6);
		addView(mText, lp);

		// Animates from 50 down to 0 rather than 1 to 0, because draw casts the animated alpha
		// straight into an ARGB alpha byte.
		mAnimSelection = new AlphaAnimation(COLOR_SELECTION_A, 0);
		mAnimSelection.setDuration(300);
		mAnimSelection.setInterpolator(new DecelerateInterpolator());
		mTransformation = new Transformation();
	}

	@Override
	public void setPressed(boolean pressed)
	{
		// Repeated calls with the same state do nothing, so the fade is not restarted.
		if(isPressed() == pressed)
			return;

		if(!pressed)
		{
			mAnimSelection.start();
		}

		invalidate();
		super.setPressed(pressed);
	}

	@SuppressLint("NewApi")
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		// View.setAlpha exists only from Honeycomb on, hence the guard; disabled rows are shown at
		// 30% opacity.
		if(API.isHoneycomb())
		{
			setAlpha(enabled ? 1f : 0.3f);
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();

		// The fill is painted before super.draw, so the background, icon and text are drawn over
		// it.
		if(isPressed())
		{
			canvas.drawColor(COLOR_SELECTION_ARGB);
		}
		else if(!mAnimSelection.hasEnded())
		{
			mAnimSelection.getTransformation(
					AnimationUtils.currentAnimationTimeMillis(),
					mTransformation);
			canvas.drawColor(Color.argb((int)mTransformation.getAlpha(),
					COLOR_SELECTION_R, COLOR_SELECTION_G, COLOR_SELECTION_B));

			// Schedules the next frame; this repeats until hasEnded reports true.
			invalidate();
		}

		super.draw(canvas);
	}

	public void setIcon(int resource_id)
	{
		// With the icon gone, the text margin grows from 6dp to 18dp to keep an indent.
		if(resource_id < 0)
		{
			mIcon.setVisibility(GONE);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = UIProperties.dipToPix(18);
			mText.setLayoutParams(lp);
			return;
		}

		mIcon.setVisibility(VISIBLE);
		mIcon.setImageResource(resource_id);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = UIProperties.dipToPix(6);
		mText.setLayoutParams(lp);
	}

	public void setText(int resource_id)
	{
		if(resource_id < 0)
		{
			mText.setVisibility(GONE);
			return;
		}

		mText.setVisibility(VISIBLE);
		mText.setText(resource_id);
	}

	public void setText(String text)
	{
		if(text == null)
		{
			mText.setVisibility(GONE);
			return;
		}

		mText.setVisibility(VISIBLE);
		mText.setText(text);
	}

	public static class MenuItemIconText implements
			IViewable<ViewMenuItemIconText>, IOnClickRunnable
	{
		/**
		 * -1 means no icon or no text, since the row hides any part whose id is negative.
		 */
		public int					resid_icon	= -1;
		public int					resid_text	= -1;
		public boolean				enabled		= true;
		private String				mText;
		private Runnable	mRunOnClick;

		public MenuItemIconText()
		{

		}

		public MenuItemIconText(int resid_icon, int resid_text)
		{
			super();
			this.resid_icon = resid_icon;
			this.resid_text = resid_text;
		}

		public MenuItemIconText(int residIcon, int residText,
				Runnable	runOnClick)
		{
			this(residIcon, residText);
			mRunOnClick = runOnClick;
		}

		/**
		 * This form leaves resid_text at -1; getView uses the string instead.
		 */
		public MenuItemIconText(int resid_icon, String text)
		{
			super();
			this.resid_icon = resid_icon;
			mText = text;
		}

		public MenuItemIconText(int residIcon, String text,
				Runnable	runOnClick)
		{
			this(residIcon, text);
			mRunOnClick = runOnClick;
		}

		public void setEnabled(boolean b)
		{
			enabled = b;
		}

		@Override
		public ViewMenuItemIconText getView(Context applicationContext,
				ViewMenuItemIconText convert)
		{
			ViewMenuItemIconText v = convert;
			if(v == null)
			{
				v = new ViewMenuItemIconText(applicationContext);
			}
			v.setEnabled(enabled);
			// setIcon and setEnabled are always applied, so a recycled row drops the state of its
			// earlier item.
			v.setIcon(resid_icon);

			// A literal string takes precedence over resid_text.
			if(mText != null)
			{
				v.setText(mText);
			}
			else
			{
				v.setText(resid_text);
			}
			return v;
		}

		@Override
		public void runOnClick()
		{
			// Items built without a runnable do nothing on click.
			if(mRunOnClick != null)
			{
				mRunOnClick.run();
			}
		}
	}

	@Override
	public void setTextColor(int color)
	{
		// getView does not reset this colour, so a recycled row keeps a colour set here.
		mText.setTextColor(color);
	}
}
