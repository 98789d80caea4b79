/*
 * Abstract adapter-backed ViewGroup. It takes item views from an Adapter and recycles them through
 * a ModularRecycleBin. Measuring and placing is left to a ModularLayout, which each subclass
 * creates in createLayoutStart during construction. setAdapter swaps adapters, registers an
 * internal observer and posts a layout request, and each dataset event clears the children,
 * refreshes mItemCount and lays out again. The layout manager calls back into obtainView and
 * obtainViewSize. obtainView sets each view's id to its adapter position, and the scrap-reuse
 * check, addViewInLayout and getViewByPosition all depend on that id.
 */
package de.brilaro.android.core.ui.mvw;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UtilsView;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVDataSetObserver;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.lib.modview.modstate.ModularChildrenStateHandler;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;

import java.util.ArrayList;

/**
 * The RB_ methods are the callbacks ModularRecycleBin.IRecycler requires, so the bin can ask for
 * view types and detach views through this group.
 */
public abstract class MVBasic extends ViewGroup implements ModularViewGroup, ModularRecycleBin.IRecycler
{
   private static final boolean            DEBUG_OBTAIN_VIEW = false;
   /**
    * Set while a layout pass is running to suppress nested layout requests.
    */
   private boolean                         mBlockLayoutRequests;
   /**
    * An single instance of a boolean as pointer
    */
   private RefBoolean                      mPointerBoolean;
   /**
    * The layout manager
    */
   private ModularLayout<ModularLayoutParams> mLayoutCurrent;
   /**
    * States which are handled for the child objects
    */
   private ArrayList<ModularChildrenStateHandler> mChildrenStateHandler;
   /**
    * Tracks the minimum height
    */
   private int                             mMinimumHeight;
   /**
    * Tracks the minimum width
    */
   private int                             mMinimumWidth;
   /**
    * The Recycler Object.
    */
   private ModularRecycleBin               mRecycleBin;
   /**
    * Posted to request a new layout.
    */
   private Runnable                        mPostRequestLayout = new Runnable()
   {
      // Posted with post() from setAdapter and onLayoutSizeChanged, so the request runs later on
      // the UI thread instead of being dropped while dispatchLayout has requests blocked.
      @Override
      public void run()
      {
         requestLayout();
      }
   };
   /**
    * Store the Adapter with the Data for the ListView
    */
   private Adapter                         mAdapter;
   /**
    * AdapterDataSetObserver to the Adaper
    */
   private AdapterDataSetObserver          mDataObserver;
   /**
    * True if the adapter implements IAdapterViewSize and provides the view sizes itself.
    */
   private boolean                         mAdapterHasSize;
   /**
    * Client callback to get invoked before layout.
    */
   private OnLayoutListener                mOnLayoutListener;
   /**
    * Cached item count
    */
   private int                             mItemCount;

   /**
    * Runs inside dispatchLayout just before mLayoutCurrent.layout(), while mBlockLayoutRequests is
    * true, so any requestLayout it triggers is ignored.
    */
   public interface OnLayoutListener
   {
      public void onLayout();
   }

   /**
    * Invoked at the end of every clear(), after children, recycle state and the layout manager
    * were reset.
    */
   private OnClearListener mOnClearListener;

   public interface OnClearListener
   {
      public void onClear();
   }

   /**
    * Called from setAdapter after the old adapter's observer was removed and the children cleared,
    * but before mAdapter is replaced, so getAdapter() still returns the old adapter during the
    * callback.
    */
   private OnNewAdapterListener mOnNewAdapterListener;

   public interface OnNewAdapterListener
   {
      public void onNewAdapter(Adapter old, Adapter newAdapter);
   }

   /**
    * Internal Data Observer for notification, if data within the adapter has changed
    */
   private class AdapterDataSetObserver extends MVDataSetObserver
   {
      /**
       * Each observer callback forwards to a protected hook, so subclasses can override the
       * reaction without touching adapter registration.
       */
      @Override
      public void onChanged()
      {
         onDatasetChanged();
      }

      @Override
      public void onInvalidated()
      {
         onDatasetInvalidated();
      }

      @Override
      public void onAdded()
      {
         onDatasetAdded();
      }
   }

   public MVBasic(Context context)
   {
      super(context);
      init();
   }

   private void init()
   {
      mChildrenStateHandler = new ArrayList<ModularChildrenStateHandler>();
      mBlockLayoutRequests = false;
      mPointerBoolean = new RefBoolean();
      mMinimumHeight = 0;
      mMinimumWidth = 0;
      // createLayoutStart is an abstract hook called from inside the constructor, before any
      // subclass field initializers or constructor body run, so implementations may only use state
      // they assign there.
      mLayoutCurrent = createLayoutStart();
      mRecycleBin = new ModularRecycleBin(this);
   }

   @Override
   public void setViewRect(int viewScrollX, int viewScrollY, int screenWidth, int screenHeight, float dpiScale)
   {
      // The visible rectangle and scale are passed on unchanged; this group does no clipping of
      // its own.
      mLayoutCurrent.setViewRect(viewScrollX, viewScrollY, screenWidth, screenHeight, dpiScale);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      // With no items there is nothing to place, so only a redraw is requested and the layout
      // manager is not run.
      if (mItemCount < 1)
      {
         invalidate();
      } else
         dispatchLayout();
   }

   @Override
   public void requestLayout()
   {
      // While dispatchLayout is running, requests from children or from the OnLayoutListener are
      // dropped to avoid a layout loop.
      if (mBlockLayoutRequests == false)
         super.requestLayout();
   }

   @Override
   public void setAdapter(Adapter adapter)
   {
      // Setting the same adapter again is a no-op, so it keeps children and recycled views.
      if (mAdapter == adapter)
         return;
      UtilsView.closeOpenIME(getContext(), this);
      // The observer is created once and reused for every adapter, so the same instance can be
      // unregistered from the old adapter here.
      if (mDataObserver == null)
         mDataObserver = new AdapterDataSetObserver();
      if (mAdapter != null)
         mAdapter.unregisterDataSetObserver(mDataObserver);
      // clear(true, ...) discards the recycle bin and removes views in layout without going
      // through removeAllChildren, which needs mAdapter, so it works even when the old adapter is
      // null.
      clear(true, true);
      if (mOnNewAdapterListener != null)
         mOnNewAdapterListener.onNewAdapter(mAdapter, adapter);
      mAdapter = adapter;
      mAdapterHasSize = (adapter instanceof IAdapterViewSize);
      if (mAdapter != null)
      {
         mItemCount = adapter.getCount();
         mAdapter.registerDataSetObserver(mDataObserver);
         // The bin is sized to the new adapter's view types before any view is obtained from it.
         mRecycleBin.setViewTypeCount(adapter.getViewTypeCount());
      } else
         mItemCount = 0;
      // Posted rather than called, so the request is not swallowed when setAdapter runs during a
      // blocked layout pass.
      post(mPostRequestLayout);
   }

   public void setOnNewAdapterListener(OnNewAdapterListener l)
   {
      mOnNewAdapterListener = l;
   }

   public Adapter getAdapter()
   {
      return mAdapter;
   }

   private void clear(boolean shouldClearRecycleBin, boolean clearIds)
   {
      // Zeroed first; the dataset hooks set the real count again after clearing.
      mItemCount = 0;
      // true discards all scrap views and detaches children for good; false moves children into
      // the bin and optionally drops the bin's remembered ids. onDatasetChanged uses (true, true),
      // onDatasetInvalidated (false, true) and onDatasetAdded (false, false).
      if (shouldClearRecycleBin)
      {
         mRecycleBin.clear();
         removeAllViewsInLayout();
      } else
      {
         removeAllChildren();
         if (clearIds == true)
            mRecycleBin.clearIds();

      }
      clearDisappearingChildren();
      mLayoutCurrent.clear();
      if (mOnClearListener != null)
         mOnClearListener.onClear();
   }

   public void setOnClearListener(OnClearListener l)
   {
      mOnClearListener = l;
   }

   private void dispatchLayout()
   {
      // The previous flag is remembered so that the finally block only clears a block this call
      // set itself.
      boolean wasBlocked = mBlockLayoutRequests;
      // Layout runs only when not already blocked and the measured height exceeds 5 pixels;
      // otherwise the pass is skipped and logged.
      if (wasBlocked == false && getMeasuredHeight() > 5)
      {
         mBlockLayoutRequests = true;
         try
         {

            if (mOnLayoutListener != null)
               mOnLayoutListener.onLayout();

            mLayoutCurrent.layout();
         } finally
         {
            if (wasBlocked == false)
               mBlockLayoutRequests = false;
         }
      } else
      {
         Log.d(getClass(), "______________got blocked ___________");
      }
   }

   @Override
   public View obtainView(int position, RefBoolean wasRecycled, boolean allowRequestLayout)
   {

      View v;
      // Negative positions are clamped, so -3 is treated as position 0.
      position = Math.max(position, 0);

      // Change off the boolean
      wasRecycled.set(false);
      View scrapView = mRecycleBin.getScrapView(position);
      if (scrapView != null)
      {
         int checkTag = position;
         // Ids are set to the position at the end of this method, so a scrap view whose id equals
         // the position was last bound to this same item and is reused without calling the
         // adapter.
         if (scrapView.getId() == checkTag)
         {
            v = scrapView;
            wasRecycled.set(true);
            v.onFinishTemporaryDetach();
            return v;
         } else
         {
            // The scrap view is offered to the adapter as convertView; if the adapter builds a
            // different view, the scrap view is returned to the bin.
            View newView = mAdapter.getView(position, scrapView, this);
            if (newView != scrapView)
            {
               mRecycleBin.addScrapView(scrapView);
               v = newView;
               // Foreign layout params are replaced, because addViewInLayout casts params to
               // ModularLayoutParams; null params are left for the layout manager to fill.
               if (v.getLayoutParams() != null && !(v.getLayoutParams() instanceof ModularLayoutParams))
                  v.setLayoutParams(createLayoutParams());

            } else
            {
               v = newView;
               wasRecycled.set(true);
               v.onFinishTemporaryDetach();
            }
         }
      } else
      {

         // we didnt find something to recycle, so just get a new view
         v = mAdapter.getView(position, null, this);
         if (v == null)
            throw new IllegalStateException("The ListView needs a new View for the position " + position
                  + ", but the adapter returns null. [in ListView(" + getId() + ", " + getClass() + ") with Adapter("
                  + mAdapter.getClass() + ")]");
         else
         {
            // Null or already-modular params are kept, and any other params type is replaced with
            // one made by the layout manager.
            if (v.getLayoutParams() == null || v.getLayoutParams() instanceof ModularLayoutParams)
            {
            } else
            {
               ModularLayoutParams nlp = createLayoutParams();
               v.setLayoutParams(nlp);
            }
         }
      }

      // The id stores the adapter position, which is what the id check above, addViewInLayout and
      // getViewByPosition rely on.
      v.setId(position);
      return v;

   }

   protected final ModularLayoutParams createLayoutParams()
   {
      return mLayoutCurrent.createLayoutParams();
   }

   private final ModularLayoutParams getLayoutParams(View child)
   {
      return mLayoutCurrent.getLayoutParams(child);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {

      // Without an adapter the default ViewGroup measuring applies and the layout manager is not
      // consulted.
      if (mAdapter == null)
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         return;
      }

      // Get the mode and given sizes
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      // The layout manager measures first; its measured width and height drive the non-EXACTLY
      // cases below.
      mLayoutCurrent.measure(widthMeasureSpec, heightMeasureSpec);

      // Handle widthMode;
      if (widthMode == MeasureSpec.EXACTLY)
      {
      } else if (widthMode == MeasureSpec.AT_MOST)
      {
         // Example: AT_MOST 800, layout width 300, minimum 500 gives min(800, max(300, 500)) =
         // 500.
         widthSize = Math.min(widthSize, Math.max(mLayoutCurrent.getMeasuredWidth(), mMinimumWidth));
      } else
      {
         // UNSPECIFIED ignores the spec size: layout width 300 and minimum 500 give 500.
         widthSize = Math.max(mLayoutCurrent.getMeasuredWidth(), mMinimumWidth);
      }

      // Handle heightMode;
      if (heightMode == MeasureSpec.EXACTLY)
      {
      } else if (heightMode == MeasureSpec.AT_MOST)
      {
         heightSize = Math.min(heightSize, Math.max(mLayoutCurrent.getMeasuredHeight(), mMinimumHeight));
      } else
      {
         heightSize = Math.max(mLayoutCurrent.getMeasuredHeight(), mMinimumHeight);
      }
      setMeasuredDimension(widthSize, heightSize);
   }

   @Override
   public void setPadding(int left, int top, int right, int bottom)
   {
      // The padding is mirrored into the layout manager so its measure and layout use the same
      // values as the view.
      mLayoutCurrent.setPadding(left, top, right, bottom);
      super.setPadding(left, top, right, bottom);
   }

   @Override
   public void obtainViewSize(int position, RefInt width, RefInt height)
   {
      position = Math.max(position, 0);
      View scrapView = mRecycleBin.getScrapView(position);
      View newView;

      // An adapter implementing IAdapterViewSize returns a view just for sizing; otherwise a full
      // item view is bound through obtainView, and its recycled flag, written to the shared
      // mPointerBoolean, is ignored.
      if (mAdapterHasSize)
         newView = ((IAdapterViewSize) mAdapter).getSize(position, scrapView, this);
      else
         newView = obtainView(position, mPointerBoolean, false);

      // Get The Params
      ModularLayoutParams lp = getLayoutParams(newView);
      lp.viewType = mAdapter.getItemViewType(position);

      // The sizing view is put straight back into scrap when its type is recyclable, so measuring
      // an item does not keep a view attached.
      if (mRecycleBin.shouldRecycleViewType(lp.viewType))
         mRecycleBin.addScrapView(newView);

      // forceLayout makes the following childMeasure measure again instead of reusing a cached
      // result for a recycled view.
      newView.forceLayout();

      mLayoutCurrent.childMeasure(newView, lp);

      width.set(newView.getMeasuredWidth());
      height.set(newView.getMeasuredHeight());
   }

   @Override
   public boolean addViewInLayout(View child, int index, LayoutParams params, boolean preventRequestLayout)
   {
      ((ModularLayoutParams) params).viewType = mAdapter.getItemViewType(child.getId());
      return super.addViewInLayout(child, index, params, preventRequestLayout);
   }

   @Override
   public void attachViewToParent(View child, int index, LayoutParams params)
   {
      super.attachViewToParent(child, index, params);
   }

   @Override
   public void cleanupLayoutState(View child)
   {
      super.cleanupLayoutState(child);
   }

   @Override
   public void RB_removeDetachedView(View child)
   {
      child.clearAnimation();

      // Recyclable views are detached without animation and left for the bin; the others are
      // removed from the group entirely.
      boolean shouldRecycle = mRecycleBin.shouldRecycleView(child);
      if (shouldRecycle == false)
         removeViewInLayout(child);
      else
         removeDetachedView(child, false);
   }

   @Override
   public int RB_getItemViewType(int position)
   {
      return this.mAdapter.getItemViewType(position);
   }

   public int getItemCount()
   {
      return mItemCount;
   }

   @Override
   public View getFirstChild()
   {
      // The "first" child is the one at the highest index and the "last" at index 0; with no
      // children getChildAt returns null.
      return getChildAt(getChildCount() - 1);
   }

   @Override
   public View getMidChild()
   {
      // With 5 children this is index 2; with none it is index 0, which returns null.
      return getChildAt(getChildCount() / 2);
   }

   @Override
   public View getLastChild()
   {
      return getChildAt(0);
   }

   @Override
   public void RB_onMovedToScrapHeap(View child)
   {

   }

   @Override
   public void removeChild(View child)
   {
      boolean shouldRecycle;
      if (child == null)
         return;

      shouldRecycle = mRecycleBin.shouldRecycleView(child);
      // Recyclable children are only detached and parked in scrap, so they can be attached again
      // without a full add.
      if (shouldRecycle)
      {
         detachViewFromParent(child);
         mRecycleBin.addScrapView(child);
      } else
      {
         removeViewInLayout(child);
      }
   }

   @Override
   public void removeAllChildren()
   {
      // Needs a non-null mAdapter. With a single view type the whole child list goes to scrap and
      // is detached in one call.
      if (mAdapter.getViewTypeCount() == 1)
      {
         if (mRecycleBin.shouldRecycleViewType(0) == true)
         {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++)
            {
               mRecycleBin.addScrapView(getChildAt(i));
            }
            detachAllViewsFromParent();
         } else
         {
            removeAllViews();
         }
      } else
      {
         // Index 0 is taken each time because every removeChild shrinks the child list.
         while (getChildCount() > 0)
         {
            removeChild(getChildAt(0));
         }
      }
   }

   public abstract int getPaddingBetweenChildren();

   public abstract void setPaddingBetweenChildren(int pixels);

   @Override
   public boolean isLayoutRequested()
   {
      return super.isLayoutRequested();
   }

   @Override
   public void onLayoutSizeChanged()
   {
      // Posted so the new size is laid out on a later pass, not inside the one that reported the
      // change.
      post(mPostRequestLayout);
   }

   @Override
   public void setGravity(int gravity)
   {
      mLayoutCurrent.setGravity(gravity);
      requestLayout();
   }

   @Override
   public void addChildrenStateHandler(ModularChildrenStateHandler childHandler)
   {
      mChildrenStateHandler.add(childHandler);
   }

   @Override
   public boolean removeChildrenStateHandler(ModularChildrenStateHandler childHandler)
   {
      return mChildrenStateHandler.remove(childHandler);
   }

   @Override
   public void clearChildrenStateHandler()
   {
      mChildrenStateHandler.clear();
   }

   @Override
   public void restoreState(View child)
   {
      // Handlers run in the order they were added, each getting the same child.
      for (ModularChildrenStateHandler currHandler : mChildrenStateHandler)
         currHandler.restoreState(child);
   }

   /**
    * USE IT CAREFULLY WHEN MANIPULATING THE CHILDREN
    */
   @Override
   public ViewGroup getViewGroup()
   {
      return this;
   }

   /**
    * Reset all states. Layout new.
    */
   protected void onDatasetChanged()
   {
      // Both the children and the recycle bin are cleared, so no view bound to old data can be
      // reused.
      clear(true, true);
      if (mAdapter != null)
         mItemCount = mAdapter.getCount();
      else
         mItemCount = 0;
      requestLayout();
      invalidate();
   }

   /**
    * Removes the children while keeping the recycle bin, then lays out again.
    */
   protected void onDatasetInvalidated()
   {
      // The children go into the recycle bin and the remembered ids are dropped, so the id check
      // in obtainView does not reuse them without rebinding.
      clear(false, true);
      if (mAdapter != null)
         mItemCount = mAdapter.getCount();
      else
         mItemCount = 0;
      requestLayout();
      invalidate();

   }

   /**
    * Called when items were added; keeps the recycled view ids.
    */
   protected void onDatasetAdded()
   {
      // Ids are kept, so scrap views whose id still matches their position are reused as they are.
      clear(false, false);
      if (mAdapter != null)
         mItemCount = mAdapter.getCount();
      else
         mItemCount = 0;
      requestLayout();
      invalidate();
   }

   /**
    * Creates the initial layout; called during construction.
    */
   protected abstract ModularLayout<ModularLayoutParams> createLayoutStart();

   @Override
   public ModularLayout<ModularLayoutParams> getLayoutCurrent()
   {
      return mLayoutCurrent;
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev)
   {
      // A disabled view returns false before the state handlers or children see the event.
      if (isEnabled() == false)
         return false;
      // Every handler sees each event before it is dispatched to the children.
      for (ModularChildrenStateHandler currHandler : mChildrenStateHandler)
         currHandler.onTouchEvent(ev);
      return super.dispatchTouchEvent(ev);
   }

   @Override
   public void setMinimumHeight(int minHeight)
   {
      // Kept locally because onMeasure uses it as the lower bound for non-EXACTLY sizes.
      mMinimumHeight = minHeight;
      super.setMinimumHeight(minHeight);

   }

   @Override
   public void setMinimumWidth(int minWidth)
   {
      mMinimumWidth = minWidth;
      super.setMinimumWidth(minWidth);
   }

   public void setOnLayoutListener(OnLayoutListener listener)
   {
      mOnLayoutListener = listener;
   }

   public View getViewByPosition(int position)
   {
      // A linear scan over attached children by id, which obtainView set to the position; returns
      // null when that item is not currently attached.
      int childCount = getChildCount();
      for (int i = 0; i < childCount; i++)
      {
         View childAt = getChildAt(i);
         if (childAt.getId() == position)
            return childAt;
      }
      return null;
   }

}
