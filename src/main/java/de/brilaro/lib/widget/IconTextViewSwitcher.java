/*
 * Shows the superclass's text view in a row behind an optional square icon, all inside one
 * LinearLayout. That layout is registered as the only switch view and selected at once. The icon
 * is scaled to the text size plus 20 dip and is dimmed while the switcher is disabled.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Zeigt einen ImageView mit einem Text daneben.
 */
public class IconTextViewSwitcher extends TextViewSwitcher
{

	private ImageView m_iv;
	private LinearLayout m_ll;

	public IconTextViewSwitcher(Context ctx, int imgResid)
	{
		super(ctx);
		init(ctx, imgResid);
	}

	public void setIcon(int imgResid)
	{
		if (m_iv != null)
		{
			m_iv.setImageResource(imgResid);
			m_iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			m_iv.setAdjustViewBounds(true);
		}
	}

	/**
	 * An imgResid of -1 builds no icon at all. After that, setIcon does nothing, because m_iv
	 * stays null.
	 */
	void init(Context ctx, int imgResid)
	{
		if (imgResid != -1)
		{
			// Both inner views return false from onTouchEvent, so they never consume touches and
			// leave them to the surrounding views.
			m_iv = new ImageView(ctx)
			{
				@Override
				public boolean onTouchEvent(MotionEvent event)
				{
					return false;
				}
			};
			m_iv.setAdjustViewBounds(true);
			m_iv.setImageResource(imgResid);
		}

		final int iconSize = (int) m_textView.getTextSize() + ViewHelper.dipToPix(ctx, 20);

		if (m_iv != null)
			m_iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LinearLayout.LayoutParams lpIv = new LinearLayout.LayoutParams(iconSize, iconSize);
		lpIv.rightMargin = ViewHelper.dipToPix(ctx, 5);
		m_ll = new LinearLayout(ctx)
		{
			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				return false;
			}
		};
		m_ll.setVerticalGravity(Gravity.CENTER);
		if (m_iv != null)
			m_ll.addView(m_iv, lpIv);
		m_ll.addView(m_textView);
		addSwitchView(m_ll);
		setSwitchView(m_ll);
	}

	@Override
	void addViews()
	{

	}

	@Override
	public void showTextPanel()
	{
		switchViewFast(m_ll);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (m_iv != null)
		{
			// An alpha of 64 out of 255 leaves roughly a quarter of full opacity.
			m_iv.setAlpha(enabled ? 255 : 64); // deaktiviert: stark transparent
		}
	}

	@Override
	public boolean isTextViewVisible()
	{
		return getCurrentSwitchView() == m_ll;
	}
}
