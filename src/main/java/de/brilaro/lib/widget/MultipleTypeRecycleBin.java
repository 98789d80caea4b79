package de.brilaro.lib.widget;

import android.view.View;

import de.brilaro.lib.utils.Log;

import java.util.ArrayList;

/**
 * Keeps detached views per view type so they can be reused; setViewTypeCount must be called before
 * any other method.
 */
public class MultipleTypeRecycleBin
{
	/**
	 * The callback that `RecycleBin` use to take care about instances of `View`.
	 */
	public interface IRecycler
	{

		/**
		 * Remove a `View` from the screen.
		 * 
		 * @param view
		 *            The `View` to remove.
		 */
		void RB_removeDetachedView(View view);

		/**
		 * Notify `RecycleBin` the `View` is added into the scrap heap.
		 * 
		 * It can be used to synchronize the internal data of the `View`.
		 * 
		 * @param view
		 *            The `View` which had been added into the scrap heap.
		 */
		void RB_onMovedToScrapHeap(View view);

		/**
		 * Returns the view type of the specified value.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set
		 *            whose view type we want.
		 * @return a negative value if the item type is not to be recycled,
		 *         otherwise a value between 0 and (typeCount - 1).
		 */
		int RB_getItemViewType(int position);
	}

	private IRecycler m_recyclerListener;
	private int m_viewTypeCount;
	private ArrayList<View>[] m_scrapViews;
	private ArrayList<View> m_currentScrap;

	public MultipleTypeRecycleBin(IRecycler recyclerListener)
	{
		if (recyclerListener == null)
		{
			throw new IllegalStateException();
		}
		m_recyclerListener = recyclerListener;
	}

	/**
	 * Replaces all scrap lists with empty ones, so views held before are dropped without removal
	 * callbacks.
	 */
	public void setViewTypeCount(int viewTypeCount)
	{
		if (viewTypeCount < 1)
		{
			throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
		}

		@SuppressWarnings("unchecked")
		ArrayList<View>[] scrapViews = new ArrayList[viewTypeCount];
		for (int i = 0; i < viewTypeCount; i++)
		{
			scrapViews[i] = new ArrayList<View>();
		}
		m_viewTypeCount = viewTypeCount;
		m_currentScrap = scrapViews[0];
		m_scrapViews = scrapViews;
	}

	// -----------------------------------------------
	// --- View management
	// -----------------------------------------------
	public void addScrapView(View scrap)
	{
		if (scrap == null)
		{
			Log.w(getClass(), "got a crap view which is null, ignoring that");
			return;
		}
		// The layout params must be MultipleTypeLayoutParams or a ClassCastException follows;
		// views without params are ignored.
		MultipleTypeLayoutParams lp = (MultipleTypeLayoutParams) scrap.getLayoutParams();
		if (lp == null)
		{
			return;
		}
		int viewType = lp.viewType;

		if (!shouldRecycleViewType(viewType))
		{
			m_recyclerListener.RB_removeDetachedView(scrap);
			return;
		}
		scrap.clearFocus();

		// With several types, viewType must be below the type count or the array index throws.
		if (m_viewTypeCount == 1)
		{
			scrap.onStartTemporaryDetach();
			m_currentScrap.add(scrap);
		}
		else
		{
			scrap.onStartTemporaryDetach();
			m_scrapViews[viewType].add(scrap);
		}

		if (m_recyclerListener != null)
		{
			m_recyclerListener.RB_onMovedToScrapHeap(scrap);
		}
	}

	public boolean shouldRecycleViewType(int viewType)
	{
		return viewType >= 0;
	}

	public boolean shouldRecycleView(View view)
	{
		MultipleTypeLayoutParams params = (MultipleTypeLayoutParams) view.getLayoutParams();
		return shouldRecycleViewType(params.viewType);
	}

	/**
	 * Returns the most recently scrapped view of the position's type, or null when that list is
	 * empty or the type is out of range.
	 */
	public View getScrapView(int position)
	{
		View view = null;
		if (m_viewTypeCount == 1)
		{
			ArrayList<View> scrapViews = m_currentScrap;
			int size = scrapViews.size();
			if (size > 0)
			{
				view = scrapViews.remove(size - 1);
			}
		}
		else
		{
			int whichScrap = m_recyclerListener.RB_getItemViewType(position);
			if (whichScrap >= 0 && whichScrap < m_scrapViews.length)
			{
				ArrayList<View> scrapViews = m_scrapViews[whichScrap];
				int size = scrapViews.size();
				if (size > 0)
				{
					view = scrapViews.remove(size - 1);
				}
			}
		}
		return view;
	}

	public void clear()
	{
		if (m_viewTypeCount == 1)
		{
			final ArrayList<View> scrap = m_currentScrap;
			final int scrapCount = scrap.size();
			for (int i = 0; i < scrapCount; i++)
			{
				// Removes from the end so each index stays valid while the list shrinks.
				m_recyclerListener.RB_removeDetachedView(scrap.remove(scrapCount - 1 - i));
			}
		}
		else
		{
			final int typeCount = m_viewTypeCount;
			for (int i = 0; i < typeCount; i++)
			{
				final ArrayList<View> scrap = m_scrapViews[i];
				final int scrapCount = scrap.size();
				for (int j = 0; j < scrapCount; j++)
				{
					m_recyclerListener
						.RB_removeDetachedView(scrap.remove(scrapCount - 1 - j));
				}
			}
		}
	}

	/**
	 * Remove detached views which are in recycle bin and clear focus
	 */
	public void clearFocusAndRemoveDetachedView()
	{
		// Unlike clear, the views stay in the scrap lists after being detached here.
		if (m_viewTypeCount == 1)
		{
			final ArrayList<View> scrap = m_currentScrap;
			final int scrapCount = scrap.size();
			for (int i = 0; i < scrapCount; i++)
			{
				scrap.get(i).clearFocus();
				if (m_recyclerListener != null)
				{
					MultipleTypeLayoutParams l = (MultipleTypeLayoutParams) scrap.get(i)
						.getLayoutParams();
					l.viewAdded = false;
					m_recyclerListener.RB_removeDetachedView(scrap.get(i));
				}
			}
		}
		else
		{
			final int typeCount = m_viewTypeCount;
			for (int i = 0; i < typeCount; i++)
			{
				final ArrayList<View> scrap = m_scrapViews[i];
				final int scrapCount = scrap.size();
				for (int j = 0; j < scrapCount; j++)
				{
					scrap.get(j).clearFocus();
					if (m_recyclerListener != null)
					{
						MultipleTypeLayoutParams l = (MultipleTypeLayoutParams) scrap.get(j)
							.getLayoutParams();
						l.viewAdded = false;
						m_recyclerListener.RB_removeDetachedView(scrap.get(j));
					}
				}
			}
		}
	}
}
