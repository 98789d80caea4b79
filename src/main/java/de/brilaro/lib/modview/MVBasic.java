package de.brilaro.lib.modview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.lib.modview.modlay.ModularLayout;
import de.brilaro.lib.modview.modstate.ModularChildrenStateHandler;
import de.brilaro.lib.utils.BooleanPointer;
import de.brilaro.lib.utils.IntPointer;

import java.util.ArrayList;

/**
 * Base view group that places adapter views through a ModularLayout and reuses detached children
 * through a ModularRecycleBin; subclasses only pick the layout in createLayoutStart. A child's id
 * holds its adapter position.
 */
public abstract class MVBasic extends ViewGroup implements ModularViewGroup, ModularRecycleBin.IRecycler {

	/**
	 * Set while a layout pass is running to suppress nested layout requests.
	 */
	private boolean mBlockLayoutRequests;

	/**
	 * Reused as the scrap flag in obtainViewSize, so measuring allocates no pointer per call.
	 */
	private BooleanPointer mPointerBoolean;

	private ModularLayout<ModularLayoutParams> mLayoutCurrent;

	private ArrayList<ModularChildrenStateHandler> mChildrenStateHandler;

	private ModularRecycleBin mRecycleBin;

	/**
	 * Run later from the message queue, so a request made while mBlockLayoutRequests is set is not
	 * lost.
	 */
	private Runnable mPostRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	private Adapter mAdapter;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDatasetChanged(true);
		}

		@Override
		public void onInvalidated() {
			onDatasetChanged(true);
		}
	};

	private int mItemCount;

	public MVBasic(Context context) {
		super(context);
		mChildrenStateHandler = new ArrayList<ModularChildrenStateHandler>();
		mPointerBoolean = new BooleanPointer();
		// This runs from the base constructor, before the subclass constructor body, so subclass
		// fields still hold their defaults here.
		mLayoutCurrent = createLayoutStart();
		mRecycleBin = new ModularRecycleBin(this);
	}

	/**
	 * Creates the layout; called from the constructor.
	 */
	protected abstract ModularLayout<ModularLayoutParams> createLayoutStart();

	public abstract void setPaddingBetweenChildreen(int pixels);

	@Override
	public void setViewRect(int left, int top, int right, int bottom, float scale) {
		mLayoutCurrent.setViewRect(left, top, right, bottom, scale);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With no items there is nothing to place, so only a redraw is asked for.
		if (mItemCount < 1) {
			invalidate();
		} else {
			dispatchLayout();
		}
	}

	@Override
	public void requestLayout() {
		if (!mBlockLayoutRequests) {
			super.requestLayout();
		}
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter == adapter) {
			return;
		}
		// The observer leaves the old adapter first, so a late notification from it cannot rebuild
		// children for the new one.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		// clear(true) also drops the scrap views, since their view types belong to the old
		// adapter.
		clear(true);
		mAdapter = adapter;
		if (mAdapter != null) {
			mItemCount = adapter.getCount();
			mAdapter.registerDataSetObserver(mDataObserver);
			// The bin gets the new type count before any view of the new adapter is obtained.
			mRecycleBin.setViewTypeCount(adapter.getViewTypeCount());
		} else {
			mItemCount = 0;
		}
		// The layout request is posted rather than made at once, so it also arrives when this is
		// called during a layout pass.
		post(mPostRequestLayout);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Drops every child and all scrap views, or with false only moves the children into the bin.
	 */
	private void clear(boolean shouldClearRecycleBin) {
		mItemCount = 0;
		// Without an adapter the children are removed outright and never go into the bin.
		if (shouldClearRecycleBin || mAdapter == null) {
			if (mAdapter != null) {
				mRecycleBin.clear();
			}
			removeAllViewsInLayout();
		} else {
			removeAllChildren();
		}
		mLayoutCurrent.clear();
	}

	private void dispatchLayout() {
		// A layout started from within layout() is dropped rather than nested.
		if (!mBlockLayoutRequests) {
			mBlockLayoutRequests = true;
			try {
				mLayoutCurrent.layout();
			} finally {
				// This is reset in finally, so an exception from the layout does not block every
				// later request.
				mBlockLayoutRequests = false;
			}
		}
	}

	@Override
	public View obtainView(int position, BooleanPointer isScrap, boolean shouldAddToParent) {
		View v;
		// Negative positions are clamped to 0.
		position = Math.max(position, 0);
		isScrap.val = false;
		View scrapView = mRecycleBin.getScrapView(position);
		if (scrapView != null && scrapView.getId() == position) {
			// still shows this position: reused without asking the adapter
			v = scrapView;
			isScrap.val = true;
			v.onFinishTemporaryDetach();
		} else {
			v = mAdapter.getView(position, scrapView, this);
			if (v == null) {
				// A null view from the adapter fails here at once, with the adapter's class and
				// the position in the message.
				throw new IllegalStateException("The adapter " + mAdapter.getClass() + " returns no view for the position " + position);
			}
			if (scrapView != null) {
				if (v != scrapView) {
					// The adapter built a new view instead of converting the offered one, so the
					// scrap view goes back to the bin.
					mRecycleBin.addScrapView(scrapView);
				} else {
					isScrap.val = true;
					v.onFinishTemporaryDetach();
				}
			}
			// Foreign layout params are replaced by the layout manager's own type, since the
			// layouts cast the params.
			if (!(v.getLayoutParams() instanceof ModularLayoutParams)) {
				v.setLayoutParams(mLayoutCurrent.createLayoutParams());
			}
		}
		// The id is the position; addViewInLayout and the scrap check above read it back.
		v.setId(position);
		return v;
	}

	@Override
	public void obtainViewSize(int position, IntPointer width, IntPointer height) {
		View v = obtainView(position, mPointerBoolean, false);
		ModularLayoutParams lp = mLayoutCurrent.getLayoutParams(v);
		lp.viewType = mAdapter.getItemViewType(position);
		// The measured view goes to the bin at once, so the next obtainView for this position takes
		// it back.
		if (mRecycleBin.shouldRecycleViewType(lp.viewType)) {
			mRecycleBin.addScrapView(v);
		}
		// forceLayout drops the cached measurement, so a reused view is measured again for this
		// position.
		v.forceLayout();
		mLayoutCurrent.childMeasure(v, lp);
		width.val = v.getMeasuredWidth();
		height.val = v.getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAdapter == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		mLayoutCurrent.measure(widthMeasureSpec, heightMeasureSpec);

		int w = Math.max(mLayoutCurrent.getMeasuredWidth(), getSuggestedMinimumWidth());
		int h = Math.max(mLayoutCurrent.getMeasuredHeight(), getSuggestedMinimumHeight());
		// Worked example: with AT_MOST 500 and content 320 the width is 320; EXACTLY keeps the
		// given size; UNSPECIFIED takes the content size.
		if (widthMode == MeasureSpec.AT_MOST) {
			widthSize = Math.min(widthSize, w);
		} else if (widthMode != MeasureSpec.EXACTLY) {
			widthSize = w;
		}
		if (heightMode == MeasureSpec.AT_MOST) {
			heightSize = Math.min(heightSize, h);
		} else if (heightMode != MeasureSpec.EXACTLY) {
			heightSize = h;
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		((ModularLayoutParams) params).viewType = mAdapter.getItemViewType(child.getId());
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
		super.attachViewToParent(child, index, params);
	}

	@Override
	public void cleanupLayoutState(View child) {
		super.cleanupLayoutState(child);
	}

	@Override
	public void RB_removeDetachedView(View child) {
		child.clearAnimation();
		// Recycled views were only detached in removeChild, so here they are removed as detached
		// views; others are removed normally.
		if (mRecycleBin.shouldRecycleView(child)) {
			removeDetachedView(child, false);
		} else {
			removeViewInLayout(child);
		}
	}

	@Override
	public void RB_onMovedToScrapHeap(View child) {
	}

	@Override
	public int RB_getItemViewType(int position) {
		return mAdapter.getItemViewType(position);
	}

	@Override
	public int getItemCount() {
		return mItemCount;
	}

	/**
	 * The first (leftmost, topmost) child is the last index: the layouts put children placed
	 * behind the others at index 0.
	 */
	@Override
	public View getFirstChild() {
		// With no children this asks for index -1 and so gets null.
		return getChildAt(getChildCount() - 1);
	}

	@Override
	public View getMidChild() {
		// With an even count this is the upper middle index; for example, 4 children give index 2.
		return getChildAt(getChildCount() / 2);
	}

	@Override
	public View getLastChild() {
		return getChildAt(0);
	}

	@Override
	public void removeChild(View child) {
		if (child == null) {
			return;
		}
		// Recyclable views are only detached, so the bin can hand them back to obtainView; other
		// types leave the group for good.
		if (mRecycleBin.shouldRecycleView(child)) {
			detachViewFromParent(child);
			mRecycleBin.addScrapView(child);
		} else {
			removeViewInLayout(child);
		}
	}

	@Override
	public void removeAllChildren() {
		while (getChildCount() > 0) {
			// This always takes index 0, because each removal moves the remaining children down.
			removeChild(getChildAt(0));
		}
	}

	@Override
	public boolean isLayoutRequested() {
		return super.isLayoutRequested();
	}

	@Override
	public void onLayoutSizeChanged() {
		// Posted so a size change reported during layout still gets a new pass after the blocking
		// ends.
		post(mPostRequestLayout);
	}

	@Override
	public void setGravity(int gravity) {
		mLayoutCurrent.setGravity(gravity);
		requestLayout();
	}

	@Override
	public void addChildrenStateHandler(ModularChildrenStateHandler childHandler) {
		mChildrenStateHandler.add(childHandler);
	}

	@Override
	public boolean removeChildrenStateHandler(ModularChildrenStateHandler childHandler) {
		return mChildrenStateHandler.remove(childHandler);
	}

	@Override
	public void clearChildrenStateHandler() {
		mChildrenStateHandler.clear();
	}

	@Override
	public void restoreState(View child) {
		for (ModularChildrenStateHandler handler : mChildrenStateHandler) {
			handler.restoreState(child);
		}
	}

	@Override
	public ViewGroup getViewGroup() {
		return this;
	}

	/**
	 * The data changed: all children are dropped and laid out again; on a change the recycled
	 * views are dropped too.
	 */
	protected void onDatasetChanged(boolean clearRecycleBin) {
		clear(clearRecycleBin);
		// The count is read after clear(), which sets it to 0.
		mItemCount = mAdapter != null ? mAdapter.getCount() : 0;
		requestLayout();
		invalidate();
	}

	@Override
	public ModularLayout<ModularLayoutParams> getLayoutCurrent() {
		return mLayoutCurrent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A disabled view passes no events to its state handlers or to its children.
		if (!isEnabled()) {
			return false;
		}
		// Every state handler sees the event before the children do.
		for (ModularChildrenStateHandler handler : mChildrenStateHandler) {
			handler.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
