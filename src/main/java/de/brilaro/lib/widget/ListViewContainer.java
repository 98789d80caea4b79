/*
 * Wraps a single AdapterView as its only child. The child is measured to at most the screen size
 * and laid out at the container's origin, while the container itself may report a larger height,
 * guessed from the adapter when the parent leaves the height open. updateScrollPosition reads the
 * container's on-screen location and, when it has moved, scrolls the child and the container by
 * opposite amounts.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.brilaro.lib.utils.Log;
import de.brilaro.lib.widget.helper.IDefaultSizeable;

/**
 * Wrapper Viewgroup for {@link ListView} or other subclasses of {@link AdapterView}. This view will
 * group the scrolling of the inner {@link AdapterView}.
 * 
 */
public class ListViewContainer extends ViewGroup
{

	private int m_listViewScrollX = 0;
	private int m_listViewScrollY = 0;
	/**
	 * Reused buffer that getLocationOnScreen fills with the x and y coordinates.
	 */
	private int m_location[] = new int[2];
	private AdapterView<?> mChildView;
	private int mDefaultChildItemheight = 1;

	/**
	 * construct a {@link ListViewContainer} which will wrap the given {@link AdapterView}.
	 */
	public ListViewContainer(Context context, AdapterView<?> listView)
	{
		super(context);
		mChildView = listView;
		addView(listView);
		// ViewGroups skip their own drawing by default; this turns it back on.
		setWillNotDraw(false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		mChildView.layout(0, 0, mChildView.getMeasuredWidth(), mChildView.getMeasuredHeight());
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}

	public void updateScrollPosition(int x, int y, int oldx, int oldy)
	{
		getLocationOnScreen(m_location);

		// Nothing happens unless the on-screen location differs from the stored offset. The child
		// is scrolled by the negative stored offset and the container by the positive one.
		if (m_listViewScrollX != m_location[0] || m_listViewScrollY != m_location[1])
		{
			m_listViewScrollY = m_location[1];
			mChildView.scrollTo(-m_listViewScrollX, -m_listViewScrollY);
			scrollTo(m_listViewScrollX, m_listViewScrollY);
		}
	}

	private int guessMaxViewHeight()
	{
		if (mChildView instanceof ListView)
		{
			ListView lv = (ListView) mChildView;
			return lv.getMaxHeight();
		}
		else if (mChildView instanceof AdapterView<?>)
		{
			AdapterView<?> aview = (AdapterView<?>) mChildView;
			if (aview.getAdapter() != null && aview.getAdapter().getCount() > 0)
			{
				// A throwaway view for item 0, built with no convertView, supplies the default
				// item height. For example, a default height of 40 and 25 items give 1000.
				View v = aview.getAdapter().getView(0, null, mChildView);
				if (v instanceof IDefaultSizeable)
				{
					mDefaultChildItemheight = ((IDefaultSizeable) v).getDefaultHeight();
					return mDefaultChildItemheight * aview.getCount();
				}
			}
		}
		Log.d(getClass(), "could not guess maxviewheight");
		// Fallback height used when no estimate is possible; the failure is also logged.
		return 100;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int hm = MeasureSpec.getMode(heightMeasureSpec);
		int width = w;
		int height = h;
		int listViewWidth;
		int listViewHeight;

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		listViewWidth = Math.min(w, dm.widthPixels);
		// For example, on a screen 1280 px tall with the height left UNSPECIFIED, the child is
		// measured at exactly 1280 while the container reports the guessed height.
		if (hm == MeasureSpec.UNSPECIFIED)
		{
			height = guessMaxViewHeight();
			listViewHeight = dm.heightPixels;
		}
		else
		{
			listViewHeight = Math.min(h, dm.heightPixels);
		}

		final int lSpecW = MeasureSpec.makeMeasureSpec(listViewWidth, MeasureSpec.EXACTLY);
		final int lSpecH = MeasureSpec.makeMeasureSpec(listViewHeight, MeasureSpec.EXACTLY);
		mChildView.measure(lSpecW, lSpecH);

		setMeasuredDimension(width, height);
	}
}
