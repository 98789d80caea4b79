/*
 * Keeps detached child views in one list per view type so they can be reused instead of rebuilt.
 * setViewTypeCount must run before any other method, because it creates the lists. addScrapView
 * files a view under the type in its ModularLayoutParams or, for a negative type, hands it to the
 * listener for removal. getScrapView asks the listener for a position's type and pops the newest
 * view of that type. clear and clearFocusAndRemoveDetachedView pass stored views to the listener's
 * RB_removeDetachedView.
 */
package de.brilaro.lib.modview;

import android.view.View;

import de.brilaro.lib.utils.Log;

import java.util.ArrayList;

/**
 * 
 * @internal
 */

public class ModularRecycleBin {
	
	private int m_viewTypeCount;

	private ArrayList<View>[] m_scrapViews;
	// In case there is only one viewtype -> speedup so only m_scrapViews[0]
	// does some work -> reuse of the temporarily widgetlist variable
	private ArrayList<View> m_currentScrap;

	private IRecycler m_recyclerListener;

	/**
	 * A null listener throws IllegalStateException, so later calls never need to check for it.
	 */
	public ModularRecycleBin(IRecycler listener) {
		if (listener == null) {
			throw new IllegalStateException();
		} else {
			m_recyclerListener = listener;
		}
	}

	/**
	 * Each call builds new empty lists, so any views already in scrap are dropped.
	 */
	public void setViewTypeCount(int viewTypeCount) {
		if (viewTypeCount < 1) {
			throw new IllegalArgumentException(
					"Can't have a viewTypeCount < 1");
		}

		ArrayList<View>[] scrapViews = new ArrayList[viewTypeCount];
		for (int i = 0; i < viewTypeCount; i++) {
			scrapViews[i] = new ArrayList<View>();
		}

		m_viewTypeCount = viewTypeCount;
		m_currentScrap = scrapViews[0];
		m_scrapViews = scrapViews;
	}

	public void addScrapView(View scrap) {
		if (null == scrap) {
			Log.w(getClass(), "got a crap view which is null, ignoring that");
		} else {
			// Layout params must be ModularLayoutParams or the cast throws; a view with no layout
			// params is ignored.
			ModularLayoutParams lp = (ModularLayoutParams) scrap
					.getLayoutParams();
			if (null != lp) {
				int viewType = lp.viewType;

				if (shouldRecycleViewType(viewType) == false) {
					m_recyclerListener.RB_removeDetachedView(scrap);
				} else {

					scrap.clearFocus();

					// With one type every view goes to list 0 whatever its type; with more, the
					// type must be below the count to index m_scrapViews.
					if (m_viewTypeCount == 1) {
						scrap.onStartTemporaryDetach();
						m_currentScrap.add(scrap);
					} else {
						scrap.onStartTemporaryDetach();
						m_scrapViews[viewType].add(scrap);
					}

					if (m_recyclerListener != null) {
						m_recyclerListener.RB_onMovedToScrapHeap(scrap);
					}
				}
			}
		}
	}

	/**
	 * Views with a negative view type are not recycled.
	 */
	public boolean shouldRecycleViewType(int viewType) {
		return viewType >= 0;
	}

	public boolean shouldRecycleView(View view) {
		return shouldRecycleViewType(((ModularLayoutParams) view
				.getLayoutParams()).viewType);
	}

	/**
	 * Returns null when the matching list is empty or the listener gives a type outside 0 to count
	 * - 1.
	 */
	public View getScrapView(int position) {
		int whichScrap;
		View view = null;

		if (m_viewTypeCount == 1) {
			ArrayList<View> scrapViews = m_currentScrap;
			int size = scrapViews.size();
			if (size > 0) {
				view = scrapViews.remove(size - 1);
			}
		} else {
			whichScrap = m_recyclerListener.RB_getItemViewType(position);
			if (whichScrap >= 0 && whichScrap < m_scrapViews.length) {
				ArrayList<View> scrapViews = m_scrapViews[whichScrap];
				int size = scrapViews.size();
				if (size > 0) {
					view = scrapViews.remove(size - 1);
				}
			}
		}
		return view;
	}

	public void clear() {
		int i;
		int scrapCount;
		if (m_viewTypeCount == 1) {
			ArrayList<View> scrap = m_currentScrap;
			scrapCount = scrap.size();
			// Each step removes the current last element, so the list is empty afterwards and no
			// element shifts.
			for (i = 0; i < scrapCount; i++) {
				m_recyclerListener.RB_removeDetachedView(scrap
						.remove(scrapCount - 1 - i));
			}
		} else {
			int typeCount = m_viewTypeCount;
			for (i = 0; i < typeCount; i++) {
				ArrayList<View> scrap = m_scrapViews[i];
				scrapCount = scrap.size();
				for (int j = 0; j < scrapCount; j++) {
					m_recyclerListener.RB_removeDetachedView(scrap
							.remove(scrapCount - 1 - j));
				}
			}
		}
	}

	/**
	 * Unlike clear, the views stay in their lists after being passed to the listener.
	 */
	public void clearFocusAndRemoveDetachedView() {
		int i;
		int j;
		int scrapCount;

		if (m_viewTypeCount == 1) {
			ArrayList<View> scrap = m_currentScrap;
			scrapCount = scrap.size();
			for (i = 0; i < scrapCount; i++) {
				scrap.get(i).clearFocus();

				if (null != m_recyclerListener) {
					m_recyclerListener.RB_removeDetachedView(scrap.get(i));
				}
			}
		} else {
			int typeCount = m_viewTypeCount;
			for (i = 0; i < typeCount; i++) {
				ArrayList<View> scrap = m_scrapViews[i];
				scrapCount = scrap.size();
				for (j = 0; j < scrapCount; j++) {
					scrap.get(j).clearFocus();

					if (null != m_recyclerListener) {
						m_recyclerListener.RB_removeDetachedView(scrap.get(j));
					}

				}
			}
		}

	}

	/**
	 * Callbacks to the owning view group: notice that a view went to scrap, removal of a view not
	 * kept, and the view type for an adapter position.
	 */
	public static interface IRecycler {

		public void RB_onMovedToScrapHeap(View view);

		public void RB_removeDetachedView(View view);

		public int RB_getItemViewType(int position);
	}

}
