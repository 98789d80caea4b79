/*
 * Margin layout params that carry the view type MultipleTypeRecycleBin uses to sort scrapped
 * views. A negative type keeps a view out of recycling, and the bin resets viewAdded to false when
 * it detaches views.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class MultipleTypeLayoutParams extends ViewGroup.MarginLayoutParams
{
	int viewType;
	int column;
	boolean viewAdded = false;

	public MultipleTypeLayoutParams(ViewGroup.LayoutParams source)
	{
		super(source);
	}

	public MultipleTypeLayoutParams(int w, int h, int viewType)
	{
		super(w, h);
		this.viewType = viewType;
	}

	/**
	 * only for calling super constructor
	 */
	public MultipleTypeLayoutParams(int w, int h)
	{
		super(w, h);
	}

	public MultipleTypeLayoutParams(Context c, AttributeSet attrs)
	{
		super(c, attrs);
	}
}
