package de.brilaro.lib.modview.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.lib.modview.ModularViewGroup;
import de.brilaro.lib.utils.BooleanPointer;
import de.brilaro.lib.utils.IntPointer;

/**
 * Layout manager for line lists.
 * 
 * 
 */
public class MLListVert extends MLList {
	/**
	 * to store all the sizes of the children
	 */
	private int[] mHeights;
	/**
	 * pointer holder
	 */
	private IntPointer mPointerInt1 = new IntPointer();
	/**
	 * pointer holder
	 */
	private IntPointer mPointerInt2 = new IntPointer();
	/**
	 * pointer holder
	 */
	private BooleanPointer mPointerBoolean1 = new BooleanPointer();

	/**
	 * Constructor
	 * 
	 * @param mvg
	 *            the modular view group
	 */
	public MLListVert(ModularViewGroup mvg) {
		super(mvg);
	}

	@Override
	protected int[] getSupportedGravityModes() {
		// Only horizontal placement is offered; children are stacked top to bottom along y.
		return new int[] { Gravity.FILL, Gravity.FILL_HORIZONTAL,
				Gravity.CENTER, Gravity.CENTER_HORIZONTAL, Gravity.LEFT,
				Gravity.RIGHT };
	}

	@Override
	protected String getName() {
		return "Modular Layout List Vertical";
	}

	@Override
	public void clear() {
		super.clear();
		// Dropping the height cache makes layoutNormal a no-op until measure calls cacheSizes
		// again.
		mHeights = null;
	}

	@Override
	public void childMeasure(View child, MLListLayoutParams lp) {
		final int widthSpec;
		if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
			widthSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
		} else {
			// A width below 1 means the list width is not yet known, so the child is not limited.
			widthSpec = MeasureSpec.makeMeasureSpec(mWidth,
					mWidth < 1 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
		}
		// Height is always unbounded because children are stacked one below another.
		child.measure(widthSpec, MeasureSpec.UNSPECIFIED);
	}

	/**
	 * Add a view to the parent, measure it and layout it (at the time)
	 * 
	 * @param child
	 *            the child to add
	 * @param position
	 *            the position of the child in the adapter
	 * @param top
	 *            the top rect for the view
	 * @param aboveTop
	 *            true of the view should be put above "top", this can be
	 *            interesting if the resulting bottom rect should be equal to
	 *            top
	 * @param viewWasRecycled
	 *            true if the view was recycled (was in recycler list)
	 * @param forceMeasure
	 *            set this to true if the view has to be measured and layouted
	 *            because of changed size
	 */
	private void childAddMeasureLayout(View child, int position, int top,
			boolean aboveTop, boolean viewWasRecycled, boolean forceMeasure) {
		boolean repeatMeasure = forceMeasure || child.isLayoutRequested();
		MLListLayoutParams lp = getLayoutParams(child);
		child.setId(position);
		// Index -1 appends at the end and 0 inserts at the front, so views placed above end up
		// last in the child list.
		int index = (aboveTop ? -1 : 0);
		// A recycled view that was added before must be re-attached rather than added again.
		if (viewWasRecycled && lp.viewAdded) {
			mMVG.attachViewToParent(child, index, lp);
		} else {
			mMVG.addViewInLayout(child, index, lp, true);
			lp.viewAdded = true;
		}
		if (repeatMeasure) {
			child.forceLayout();
			childMeasure(child, lp);
		} else {
			mMVG.cleanupLayoutState(child);
		}
		final int height = child.getMeasuredHeight();
		final int width;
		int left = 0;
		// Under FILL gravity the child width is stretched to the list width regardless of its
		// measured width.
		if (mGravity == Gravity.FILL || mGravity == Gravity.FILL_HORIZONTAL) {
			width = mWidth;
		} else {
			width = child.getMeasuredWidth();
			int wgrav = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			switch (wgrav) {
			case Gravity.NO_GRAVITY:
			case Gravity.LEFT:
				left = 0;
				break;
			case Gravity.RIGHT:
				left = mWidth - child.getMeasuredWidth();
				break;
			case Gravity.CENTER_HORIZONTAL:
				// E.g. list width 200 and child width 50 give left 75.
				left = mWidth / 2 - child.getMeasuredWidth() / 2;
				break;
			default:
				break;
			}
		}
		if (aboveTop) {
			// When placed above the anchor, the child's bottom edge plus its bottom margin ends at
			// the given y.
			child.layout(left, top - height - lp.bottomMargin, left + width, top
					- lp.bottomMargin);
		} else {
			child.layout(left, top + lp.topMargin, left + width, top + height
					+ lp.topMargin);
		}
		mMVG.restoreState(child);
	}

	@Override
	public void cacheSizes() {
		if (mHeights == null) {
			int len = mMVG.getItemCount();
			// With no items the cache stays null, so layoutNormal returns without adding children.
			if (len >= 1) {
				mHeights = new int[len];
				mCachedWidth = 0;
				mCachedHeight = 0;
				for (int i = 0; i < len; i++) {
					mMVG.obtainViewSize(i, mPointerInt1, mPointerInt2);
					mHeights[i] = mPointerInt2.val;
					mCachedWidth = Math.max(mCachedWidth, mPointerInt1.val);
					mCachedHeight += mPointerInt2.val;
				}
				// Padding only sits between neighbours: 4 items of 50 with padding 5 give 215.
				mCachedHeight += mPadding * (len - 1);
			}
		}
	}

	@Override
	protected void layoutNormal() {
		if (mHeights == null) {
			return;
		}
		final int count = mVG.getChildCount();
		if (count == 0) {
			fillList(mTop, mBottom, false);
		} else if (mMVG.isLayoutRequested()) {
			// one or more children has changed their size
			// and in this last chance the layout manager has to readjust the
			// views
			for (int i = 0; i < count; i++) {
				View child = mVG.getChildAt(i);
				if (child.isLayoutRequested()) {
					MLListLayoutParams lp = getLayoutParams(child);
					childMeasure(child, lp);
					// The child's id holds its adapter position, set in childAddMeasureLayout.
					int childPos = child.getId();
					if (mHeights[childPos] != child.getMeasuredHeight()) {
						onChildSizeChanged(child.getMeasuredWidth(),
								mHeights[childPos], child.getMeasuredWidth(),
								child.getMeasuredHeight());
						mHeights[childPos] = child.getMeasuredHeight();
					}
				}
			}
			// Rebuilds all children so positions follow the corrected heights.
			relayout();
		} else {
			removeNonVisibleViews();
			if (mVG.getChildCount() == 0) {
				fillList(mTop, mBottom, false);
			} else {
				View first = mMVG.getFirstChild();
				View last = mMVG.getLastChild();
				// Fills upwards from the first child and downwards from the last, so only the
				// uncovered edges get new views.
				fillListUp(mTop, first.getTop() - mPadding, first.getId() - 1);
				fillListDown(last.getBottom() + mPadding, mBottom,
						last.getId() + 1);
			}
		}
	}

	/**
	 * Remove all non visible views
	 */
	private void removeNonVisibleViews() {
		View first = mMVG.getFirstChild();
		while (first != null && first.getBottom() < mTop) {
			mMVG.removeChild(first);
			first = mMVG.getFirstChild();
		}
		View last = mMVG.getLastChild();
		while (last != null && last.getTop() > mBottom) {
			mMVG.removeChild(last);
			last = mMVG.getLastChild();
		}
	}

	/**
	 * Fill the list with views between top and bottom. It uses the cache to
	 * get the correct size of the specific child.
	 */
	private void fillList(int top, int bottom, boolean inThread) {
		int count = mMVG.getItemCount();
		int pos = 0;
		int y = 0;
		// get the first of the top to display
		boolean sizesChanged = false;
		for (pos = 0; pos < count; pos++) {
			// Walks the cached heights until the running bottom passes top, giving the first item
			// that is partly visible.
			y += mHeights[pos] + mPadding;
			if (y > top) {
				break;
			}
		}
		if (pos < count) {
			// Steps back so y is the start of that first visible item.
			y -= mHeights[pos] + mPadding;
			for (; pos < count; pos++) {
				View child = mMVG.obtainView(pos, mPointerBoolean1,
						inThread);
				childAddMeasureLayout(child, pos, y, false,
						mPointerBoolean1.val, true);
				if (mHeights[pos] != child.getMeasuredHeight()) {
					onChildSizeChanged(child.getMeasuredWidth(),
							mHeights[pos], child.getMeasuredWidth(),
							child.getMeasuredHeight());
					mHeights[pos] = child.getMeasuredHeight();
					sizesChanged = true;
				}
				y += mHeights[pos] + mPadding;
				if (y > bottom) {
					break;
				}
			}
			// A height that differs from the cache shifts all later items, so the list is rebuilt
			// once after filling.
			if (sizesChanged) {
				relayout();
			}
		}
	}

	/**
	 * Fill the list from "mBottom" to the bottom max
	 */
	private void fillListDown(int top, int bottom, int id) {
		int count = mMVG.getItemCount();
		int y = top;
		boolean sizesChanged = false;
		for (int pos = id; pos < count && y <= bottom; pos++) {
			View child = mMVG.obtainView(pos, mPointerBoolean1, false);
			childAddMeasureLayout(child, pos, y, false, mPointerBoolean1.val,
					true);
			if (mHeights[pos] != child.getMeasuredHeight()) {
				onChildSizeChanged(child.getMeasuredWidth(), mHeights[pos],
						child.getMeasuredWidth(), child.getMeasuredHeight());
				mHeights[pos] = child.getMeasuredHeight();
				sizesChanged = true;
			}
			y += mHeights[pos] + mPadding;
		}
		if (sizesChanged) {
			relayout();
		}
	}

	/**
	 * Fill the list from "mTop" to the top max
	 */
	private void fillListUp(int top, int bottom, int id) {
		int pos = 0;
		int y = bottom;
		boolean sizesChanged = false;
		// Runs from the given position down to 0 while the anchor is still below the visible top
		// edge.
		for (pos = id; pos >= 0 && y > top; pos--) {
			View child = mMVG.obtainView(pos, mPointerBoolean1, false);
			childAddMeasureLayout(child, pos, y, true, mPointerBoolean1.val,
					true);
			if (mHeights[pos] != child.getMeasuredHeight()) {
				onChildSizeChanged(child.getMeasuredWidth(), mHeights[pos],
						child.getMeasuredWidth(), child.getMeasuredHeight());
				mHeights[pos] = child.getMeasuredHeight();
				sizesChanged = true;
			}
			y -= mHeights[pos] + mPadding;
		}
		if (sizesChanged) {
			relayout();
		}
	}

	/**
	 * Method to check the cached heights of all children.
	 * 
	 * @param childFromIndex
	 *            the first included index
	 * @param childToIndexNotIncluded
	 *            is the highest not included index
	 * @return -1 if no cache, otherwise the sum of all heights including the
	 *         padding between them. Invoke after you have cached the sized for
	 *         all views
	 */
	public int getCachedHeightOfChildren(int childFromIndex,
			int childToIndexNotIncluded) {
		if (mHeights == null) {
			return -1;
		}
		int res = 0;
		for (int i = childFromIndex; i < childToIndexNotIncluded; i++) {
			res += mHeights[i] + mPadding;
		}
		// Subtracts the trailing padding; an empty range returns -mPadding.
		return res - mPadding;
	}
}
