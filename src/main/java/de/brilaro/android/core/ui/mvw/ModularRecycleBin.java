/*
 * Holds detached child views for reuse, in one list per view type. addScrapView files a view under
 * the type in its ModularLayoutParams, or hands it to the listener for removal when the type is
 * negative. getScrapView hands a view back, preferring one whose id equals the requested position.
 * setViewTypeCount must run before the other methods, as it creates the lists. The listener
 * supplies the type for a position and receives views that are scrapped or removed.
 */
package de.brilaro.android.core.ui.mvw;

import android.view.View;

import de.brilaro.core.log.Log;

import java.util.ArrayList;

public class ModularRecycleBin {
    private static final int CLEAR_ID = -1;
    private ArrayList<View> mCurrentScrap;
    private ArrayList<View>[] mScrapViews;
    private int mViewTypeCount;
    private IRecycler mRecyclerListener;

    public interface IRecycler {
        void RB_removeDetachedView(View iView);

        void RB_onMovedToScrapHeap(View iView);

        int RB_getItemViewType(int iNewItemPos);
    }

    public ModularRecycleBin(IRecycler iRecycler) {
        // A null listener is refused, so the field is never null afterwards.
        if (iRecycler == null) {
            throw new IllegalStateException();
        }
        mRecyclerListener = iRecycler;
    }

    public void setViewTypeCount(int iViewTypeCount) {
        if (iViewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }

        // Replacing the lists drops any views held before, without passing them to the listener.
        // With one type, mCurrentScrap is the only list used.
        @SuppressWarnings("unchecked")
        ArrayList<View>[] scrapViews = new ArrayList[iViewTypeCount];
        for (int i = 0; i < iViewTypeCount; i++) {
            scrapViews[i] = new ArrayList<View>();
        }
        mViewTypeCount = iViewTypeCount;
        mCurrentScrap = scrapViews[0];

        mScrapViews = scrapViews;
    }

    public void addScrapView(View iScrap) {
        if (iScrap == null) {
            Log.w(getClass(), "got a crap view which is null, ignoring that");
            return;
        }
        ModularLayoutParams lp = (ModularLayoutParams) iScrap.getLayoutParams();
        // A view without layout params is dropped without telling the listener; params of another
        // class make the cast above throw ClassCastException.
        if (lp == null) {
            return;
        }

        int viewType = lp.viewType;

        if (shouldRecycleViewType(viewType) == false) {
            mRecyclerListener.RB_removeDetachedView(iScrap);
            return;
        }

        // Focus is cleared before the view is filed, so a reused view starts without focus.
        iScrap.clearFocus();
        // With one type, every view goes to the single list whatever its viewType; with more,
        // viewType must be below the type count or the array index fails.
        if (mViewTypeCount == 1) {
            //noinspection deprecation
            iScrap.onStartTemporaryDetach();
            mCurrentScrap.add(iScrap);
        } else {
            //noinspection deprecation
            iScrap.onStartTemporaryDetach();
            mScrapViews[viewType].add(iScrap);
        }

        if (mRecyclerListener != null) {
            mRecyclerListener.RB_onMovedToScrapHeap(iScrap);
        }
    }


    public boolean shouldRecycleView(View view) {
        // Requires the view's params to be ModularLayoutParams, as the cast and field read assume
        // it.
        ModularLayoutParams lp = (ModularLayoutParams) view.getLayoutParams();
        return shouldRecycleViewType(lp.viewType);
    }

    /**
     * Returns a scrap view, preferring one whose id equals pos; null if there is none.
     */
    public View getScrapView(int pos) {
        if (mViewTypeCount == 1) {
            final ArrayList<View> scrap = mCurrentScrap;
            final int scrapCount = scrap.size();
            if (scrapCount > 0) {

                // Example: ids 7, 3, 5 in the list and pos 3 return the second view; pos 9 has no
                // match and returns the first, id 7.
                int firstMatchingPos = -1;
                for (int i = 0; i < scrapCount; i++) {
                    if (scrap.get(i).getId() == pos) {
                        firstMatchingPos = i;
                        break;
                    }
                }
                if (firstMatchingPos >= 0) {
                    return scrap.remove(firstMatchingPos);
                }
                return scrap.remove(0);
            } else {
                return null;
            }
        } else {
            // With several types the listener picks the list from the position; a type outside the
            // array gives null.
            int whichScrap = mRecyclerListener.RB_getItemViewType(pos);
            if (whichScrap >= 0 && whichScrap < mScrapViews.length) {
                final ArrayList<View> scrap = mScrapViews[whichScrap];
                final int scrapCount = scrap.size();
                if (scrapCount > 0) {
                    int firstMatchingPos = -1;
                    for (int i = 0; i < scrapCount; i++) {
                        if (scrap.get(i).getId() == pos) {
                            firstMatchingPos = i;
                            break;
                        }
                    }
                    if (firstMatchingPos >= 0) {
                        return scrap.remove(firstMatchingPos);
                    }
                    return scrap.remove(0);
                }
            }
        }
        return null;
    }

    public void clear() {
        if (mViewTypeCount == 1) {
            final ArrayList<View> scrap = mCurrentScrap;
            final int scrapCount = scrap.size();
            // Removing from the end keeps the indices valid: three views are removed at 2, 1, 0,
            // leaving the list empty.
            for (int i = 0; i < scrapCount; i++) {
                mRecyclerListener.RB_removeDetachedView(scrap.remove(scrapCount - 1 - i));
            }
        } else {
            final int typeCount = mViewTypeCount;
            for (int i = 0; i < typeCount; i++) {
                final ArrayList<View> scrap = mScrapViews[i];
                final int scrapCount = scrap.size();
                for (int j = 0; j < scrapCount; j++) {
                    mRecyclerListener.RB_removeDetachedView(scrap.remove(scrapCount - 1 - j));
                }
            }
        }
    }

    /**
     * Clears the focus of all scrap views and hands them to the listener as detached views.
     */
    public void clearFocusAndRemoveDetachedView() {
        if (mViewTypeCount == 1) {
            final ArrayList<View> scrap = mCurrentScrap;
            final int scrapCount = scrap.size();
            // Unlike clear, the views stay in their lists after being handed to the listener.
            for (int i = 0; i < scrapCount; i++) {
                scrap.get(i).clearFocus();
                if (mRecyclerListener != null) {
                    mRecyclerListener.RB_removeDetachedView(scrap.get(i));
                }
            }
        } else {
            final int typeCount = mViewTypeCount;
            for (int i = 0; i < typeCount; i++) {
                final ArrayList<View> scrap = mScrapViews[i];
                final int scrapCount = scrap.size();
                for (int j = 0; j < scrapCount; j++) {
                    scrap.get(j).clearFocus();
                    if (mRecyclerListener != null) {
                        mRecyclerListener.RB_removeDetachedView(scrap.get(j));
                    }
                }
            }
        }
    }

    public void clearIds() {
        if (mViewTypeCount == 1) {
            final ArrayList<View> scrap = mCurrentScrap;
            final int scrapCount = scrap.size();
            for (int i = 0; i < scrapCount; i++) {
                // With id -1 a view no longer matches any position other than -1 in getScrapView,
                // so it is handed out only as the first-view fallback.
                scrap.get(i).setId(CLEAR_ID);
            }
        } else {
            final int typeCount = mViewTypeCount;
            for (int i = 0; i < typeCount; i++) {
                final ArrayList<View> scrap = mScrapViews[i];
                final int scrapCount = scrap.size();
                for (int j = 0; j < scrapCount; j++) {
                    scrap.get(j).setId(CLEAR_ID);
                }
            }
        }
    }

    public void logIds() {
        if (mViewTypeCount == 1) {
            final ArrayList<View> scrap = mCurrentScrap;
            final int scrapCount = scrap.size();
            for (int i = 0; i < scrapCount; i++) {
                Log.d(getClass(), "### recycler view " + i + " id: " + scrap.get(i).getId());
            }
        } else {
            final int typeCount = mViewTypeCount;
            for (int i = 0; i < typeCount; i++) {
                final ArrayList<View> scrap = mScrapViews[i];
                final int scrapCount = scrap.size();
                for (int j = 0; j < scrapCount; j++) {
                    // In the multi-type branch the logged index is the type, not the place in the
                    // list.
                    Log.d(getClass(), "### recycler view " + i + " id: " + scrap.get(j).getId());
                }
            }
        }
    }

    public boolean shouldRecycleViewType(int iType) {
        // Negative types are never recycled; addScrapView passes such views straight to the
        // listener.
        return iType >= 0;
    }

}
