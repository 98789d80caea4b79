/*
 * A toggle button that draws an icon centred at its top and a text centred at its bottom, and
 * swaps both the icon drawable and the text colour when its checked state changes. The icon and
 * text views are never added as children: onMeasure measures them, onLayout positions them, and
 * onDraw paints them onto this view's canvas by hand. Call setIcon to supply both drawables before
 * checking the button, because setChecked installs whichever stored drawable matches the state,
 * even if it is null.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.lib.RWrapper;

public class IconTextToggleButton extends CompoundButton
{
	/**
	 * ARGB text colours for the unchecked and checked states; the colour fields below start from
	 * these.
	 */
	private static final int DEFAULT_TEXT_COLOR_ENABLED = 0xffbbbbbb;
	private static final int DEFAULT_TEXT_COLOR_CHECKED = 0xffffffff;
	private static final int MIN_WIDTH_DIP = 50;
	private static final int MIN_HEIGHT_DIP = 50;

	private int m_textColorEnabled = DEFAULT_TEXT_COLOR_ENABLED;
	private int m_textColorChecked = DEFAULT_TEXT_COLOR_CHECKED;
	private ImageView m_ivIcon;
	private TextView m_tvText;
	private Drawable m_dEnabled, m_dChecked;

	public IconTextToggleButton(Context ctx)
	{
		super(ctx);

		setClickable(true);
		setBackgroundResource(RWrapper.drawable.btn_icon);

		// These minimums feed getSuggestedMinimumWidth/Height in onMeasure, so a button with empty
		// text still gets at least 50 dip in each direction.
		setMinWidth(ViewHelper.dipToPix(ctx, MIN_WIDTH_DIP));
		setMinHeight(ViewHelper.dipToPix(ctx, MIN_HEIGHT_DIP));

		m_ivIcon = new ImageView(ctx);
		m_tvText = new TextView(ctx);
		m_tvText.setTextColor(m_textColorEnabled);
	}

	/**
	 * Always shows the unchecked drawable, even when the button is currently checked; the checked
	 * drawable only appears on the next setChecked(true).
	 */
	public void setIcon(int resEnabled, int resChecked)
	{
		m_dEnabled = this.getContext().getResources().getDrawable(resEnabled);
		m_dChecked = this.getContext().getResources().getDrawable(resChecked);
		m_ivIcon.setImageDrawable(m_dEnabled);
	}

	public void setText(String text)
	{
		m_tvText.setText(text);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// For example, a measured width of 200 and an icon width of 48 give lIcon = 100 - 24 = 76,
		// so the icon spans 76..124 along the top edge. The text is placed so that its bottom
		// meets this view's bottom.
		final int midWidth = this.getMeasuredWidth() / 2;
		final int myHeight = this.getMeasuredHeight();
		final int lIcon = midWidth - m_ivIcon.getMeasuredWidth() / 2;
		m_ivIcon.layout(lIcon, 0, lIcon + m_ivIcon.getMeasuredWidth(), m_ivIcon.getMeasuredHeight());
		final int lText = midWidth - m_tvText.getMeasuredWidth() / 2;
		final int tText = myHeight - m_tvText.getMeasuredHeight();
		m_tvText.layout(lText, tText, lText + m_tvText.getMeasuredWidth(), tText + m_tvText.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int myNewWidth;
		final int myNewHeight;

		final int myMeasuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		final int myWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);

		// Children get the parent's width as an upper bound unless the parent imposes none. The
		// height spec is passed through unchanged.
		final int childMSpecWidth = myWidthMode == View.MeasureSpec.UNSPECIFIED ? widthMeasureSpec
			: View.MeasureSpec.makeMeasureSpec(myMeasuredWidth, View.MeasureSpec.AT_MOST);
		m_ivIcon.measure(childMSpecWidth, heightMeasureSpec);
		m_tvText.measure(childMSpecWidth, heightMeasureSpec);

		// With no width constraint the button is as wide as its text plus padding, for example
		// text 80 + padding 10 + 10 = 100, raised to the minimum width if that is larger. The
		// icon's width is not considered here.
		if (myWidthMode == View.MeasureSpec.UNSPECIFIED)
			myNewWidth = Math.max(getSuggestedMinimumWidth(),
				m_tvText.getMeasuredWidth() + getPaddingLeft() + getPaddingRight());
		else
			myNewWidth = Math.max(getSuggestedMinimumWidth(), myMeasuredWidth);

		// Height ignores the children and takes the spec size, so under UNSPECIFIED, where the
		// size is often 0, it falls back to the minimum height.
		myNewHeight = Math.max(getSuggestedMinimumHeight(), View.MeasureSpec.getSize(heightMeasureSpec));

		setMeasuredDimension(myNewWidth, myNewHeight);

	}

	@Override
	public void setChecked(boolean checked)
	{
		// called by the super constructor before the child views exist
		if (m_ivIcon != null)
		{
			Drawable resIcon = null;
			int textColor = 0;

			if (checked)
			{
				resIcon = m_dChecked;
				textColor = m_textColorChecked;
			}
			else
			{
				resIcon = m_dEnabled;
				textColor = m_textColorEnabled;
			}

			m_ivIcon.setImageDrawable(resIcon);
			m_tvText.setTextColor(textColor);
		}
		super.setChecked(checked);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The icon is drawn in its own translated frame, and the canvas is restored before the
		// text is offset to its own position.
		int restore = canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(m_ivIcon.getLeft(), m_ivIcon.getTop());
		m_ivIcon.draw(canvas);
		canvas.restoreToCount(restore);

		canvas.translate(m_tvText.getLeft(), m_tvText.getTop());

		m_tvText.draw(canvas);
	}
}
