/*
 * A toolbar of fixed thickness that holds one inner LinearLayout and places every added view into
 * it. The bar's thickness is 60 dip, converted to pixels once in the constructor. Its length comes
 * from the parent's measure spec. Buttons registered through addExclusiveCompoundButton are also
 * kept in a list, so that uncheckAllButtonsBut can make them behave like a radio group.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import de.brilaro.lib.RWrapper;

import java.util.ArrayList;

public class ToolBar extends ViewGroup
{
	private static final int DEFAULT_ORIENTATION = LinearLayout.HORIZONTAL;
	private static final int DEFAULT_SIZE_DIP = 60;

	private LinearLayout m_mainLL;
	private int m_orientation = DEFAULT_ORIENTATION;
	/**
	 * Thickness in pixels: the height when the bar is horizontal, the width when it is vertical.
	 */
	private int m_sizeWidthHeight;

	private ArrayList<CompoundButton> m_compoundButtons;

	public ToolBar(Context ctx)
	{
		super(ctx);
		m_mainLL = new LinearLayout(ctx);
		m_mainLL.setOrientation(m_orientation);

		m_sizeWidthHeight = ViewHelper.dipToPix(ctx, DEFAULT_SIZE_DIP);
		// Calls super.addView because the overridden addView below would try to put the inner
		// layout into itself.
		super.addView(m_mainLL, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		initBackground();
	}
	@Override
	public void addView(View child)
	{
		addView(child, true);
	}

	public void addView(View child, boolean fillParent)
	{
		// Every slot gets weight 1, so slots with these same params split the bar's length evenly.
		if (fillParent)
			m_mainLL.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		else
		{
			// The wrapper keeps the child at its natural size and centers it inside its
			// equal-weight slot.
			LinearLayout ll = new LinearLayout(getContext());
			ll.addView(child);
			ll.setGravity(Gravity.CENTER);
			m_mainLL.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
	}
	public void addExclusiveCompoundButton(CompoundButton btn)
	{
		if (m_compoundButtons == null)
		{
			m_compoundButtons = new ArrayList<CompoundButton>();
		}
		// Goes through addView(View), so the button fills its slot.
		addView(btn);
		m_compoundButtons.add(btn);
	}
	/**
	 * Requires at least one earlier addExclusiveCompoundButton call, because that call creates the
	 * list. The kept button is made non-clickable, so tapping it again cannot uncheck it.
	 */
	public void uncheckAllButtonsBut(View exception)
	{
		for (CompoundButton btn : m_compoundButtons)
		{
			if (btn != exception)
			{
				btn.setChecked(false);
				btn.setClickable(true);
			}
			else
			{
				btn.setClickable(false);
			}
		}
	}
	protected void initBackground()
	{
		// A protected hook called from the constructor, so a subclass can supply a different
		// background.
		setBackgroundResource(RWrapper.drawable.toolbar_bg);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int l = getPaddingLeft();
		int t = getPaddingTop();
		// Uses the inner layout's measured size and ignores the bounds passed in.
		m_mainLL.layout(l, t, l + m_mainLL.getMeasuredWidth(), t + m_mainLL.getMeasuredHeight());
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width, height;
		if (m_orientation == LinearLayout.HORIZONTAL)
		{
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = m_sizeWidthHeight;
			// The cross axis gets the thickness minus padding as an upper bound. For example, at
			// density 2 the thickness is 120 px, and with 10 px top and bottom padding the inner
			// layout may be at most 100 px tall.
			int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(),
					MeasureSpec.AT_MOST);
			m_mainLL.measure(widthMeasureSpec, childHeightMeasureSpec);
		}
		else
		{
			width = m_sizeWidthHeight;
			height = MeasureSpec.getSize(heightMeasureSpec);

			int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(),
					MeasureSpec.AT_MOST);
			m_mainLL.measure(childWidthMeasureSpec, heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}
}
