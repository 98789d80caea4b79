package de.brilaro.lib.modview.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.lib.modview.ModularViewGroup;
import de.brilaro.lib.utils.BooleanPointer;
import de.brilaro.lib.utils.IntPointer;

/**
 * Layout manager for column lists.
 * 
 * 
 */
public class MLListHorz extends MLList {
	/**
	 * to store all the sizes of the children
	 */
	private int[] mWidths;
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
	public MLListHorz(ModularViewGroup mvg) {
		super(mvg);
	}

	@Override
	protected int[] getSupportedGravityModes() {
		// Only vertical placement is offered; children are stacked left to right along x.
		return new int[] { Gravity.FILL, Gravity.FILL_VERTICAL,
				Gravity.CENTER, Gravity.CENTER_VERTICAL, Gravity.TOP,
				Gravity.BOTTOM };
	}

	@Override
	protected String getName() {
		return "Modular Layout List Horizontal";
	}

	@Override
	public void clear() {
		super.clear();
		// Dropping the width cache makes layoutNormal a no-op until measure calls cacheSizes
		// again.
		mWidths = null;
	}

	@Override
	public void childMeasure(View child, MLListLayoutParams lp) {
		final int heightSpec;
		if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(mHeight,
					MeasureSpec.EXACTLY);
		} else {
			// A height below 1 means the list height is not yet known, so the child is not
			// limited.
			heightSpec = MeasureSpec.makeMeasureSpec(mHeight,
					mHeight < 1 ? MeasureSpec.UNSPECIFIED
							: MeasureSpec.AT_MOST);
		}
		// Width is always unbounded because children are placed side by side.
		child.measure(MeasureSpec.UNSPECIFIED, heightSpec);
	}

	/**
	 * Add a view to the parent, measure it and layout it (at the time)
	 * 
	 * @param child
	 *            the child to add
	 * @param position
	 *            the position of the child in the adapter
	 * @param left
	 *            the left rect for the view
	 * @param leftOfLeft
	 *            true of the view should be put left of "left", this can be
	 *            interesting if the resulting right rect should be equal to
	 *            left
	 * @param viewWasRecycled
	 *            true if the view was recycled (was in recycler list)
	 * @param forceMeasure
	 *            set this to true if the view has to be measured and layouted
	 *            because of changed size
	 */
	private void childAddMeasureLayout(View child, int position, int left,
			boolean leftOfLeft, boolean viewWasRecycled, boolean forceMeasure) {
		boolean repeatMeasure = forceMeasure || child.isLayoutRequested();
		MLListLayoutParams lp = getLayoutParams(child);
		child.setId(position);
		// Index -1 appends at the end of the child list and 0 inserts at the front, so views
		// placed to the left end up last.
		int index = (leftOfLeft ? -1 : 0);
		// A recycled view that was added before must be re-attached; adding it again would fail
		// because it already has a parent entry.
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
		final int width = child.getMeasuredWidth();
		final int height;
		int top = 0;
		// Under FILL gravity the child height is stretched to the list height regardless of its
		// measured height.
		if (mGravity == Gravity.FILL || mGravity == Gravity.FILL_VERTICAL) {
			height = mHeight;
		} else {
			height = child.getMeasuredHeight();
			int hgrav = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
			switch (hgrav) {
			case Gravity.NO_GRAVITY:
			case Gravity.TOP:
				top = 0;
				break;
			case Gravity.BOTTOM:
				top = mHeight - child.getMeasuredHeight();
				break;
			case Gravity.CENTER_VERTICAL:
				// E.g. list height 100 and child height 40 give top 30.
				top = mHeight / 2 - child.getMeasuredHeight() / 2;
				break;
			default:
				break;
			}
		}
		if (leftOfLeft) {
			// When placed left of the anchor, the child's right edge plus its right margin ends at
			// the given x.
			child.layout(left - width - lp.rightMargin, top, left
					- lp.rightMargin, top + height);
		} else {
			child.layout(left + lp.leftMargin, top, left + width + lp.leftMargin,
					top + height);
		}
		mMVG.restoreState(child);
	}

	@Override
	protected void cacheSizes() {
		if (mWidths == null) {
			int len = mMVG.getItemCount();
			// With no items the cache stays null, so layoutNormal returns without adding children.
			if (len >= 1) {
				mWidths = new int[len];
				mCachedWidth = 0;
				mCachedHeight = 0;
				for (int i = 0; i < len; i++) {
					mMVG.obtainViewSize(i, mPointerInt1, mPointerInt2);
					mWidths[i] = mPointerInt1.val;
					mCachedWidth += mPointerInt1.val;
					mCachedHeight = Math.max(mCachedHeight, mPointerInt2.val);
				}
				// Padding only sits between neighbours: 3 items of 100 with padding 10 give 320.
				mCachedWidth += mPadding * (len - 1);
			}
		}
	}

	@Override
	protected void layoutNormal() {
		if (mWidths == null) {
			return;
		}
		final int count = mVG.getChildCount();
		// With no children, the first visible item is found again from the cached widths.
		if (count == 0) {
			fillList(mLeft, mRight, false);
		} else if (mMVG.isLayoutRequested()) {
			// one or more children has changed their size
			// and in this last chance the layout manager has to readjust the
			// views
			for (int i = 0; i < count; i++) {
				View child = mVG.getChildAt(i);
				if (child.isLayoutRequested()) {
					MLListLayoutParams lp = getLayoutParams(child);
					childMeasure(child, lp);
					int childPos = child.getId();
					// The child's id holds its adapter position, set in childAddMeasureLayout.
					if (mWidths[childPos] != child.getMeasuredWidth()) {
						onChildSizeChanged(mWidths[childPos],
								child.getMeasuredHeight(),
								child.getMeasuredWidth(),
								child.getMeasuredHeight());
						mWidths[childPos] = child.getMeasuredWidth();
					}
				}
			}
			// Rebuilds all children so positions follow the corrected widths.
			relayout();
		} else {
			removeNonVisibleViews();
			if (mVG.getChildCount() == 0) {
				fillList(mLeft, mRight, false);
			} else {
				View first = mMVG.getFirstChild();
				View last = mMVG.getLastChild();
				// Fills leftwards from the first child and rightwards from the last, so only the
				// uncovered edges get new views.
				fillListLeft(mLeft, first.getLeft() - mPadding,
						first.getId() - 1);
				fillListRight(last.getRight() + mPadding, mRight,
						last.getId() + 1);
			}
		}
	}

	/**
	 * Remove all non visible views
	 */
	private void removeNonVisibleViews() {
		View first = mMVG.getFirstChild();
		while (first != null && first.getRight() < mLeft) {
			mMVG.removeChild(first);
			first = mMVG.getFirstChild();
		}
		View last = mMVG.getLastChild();
		while (last != null && last.getLeft() > mRight) {
			mMVG.removeChild(last);
			last = mMVG.getLastChild();
		}
	}

	/**
	 * Fill the list with views between left and right. It uses the cache to
	 * get the correct size of the specific child.
	 */
	private void fillList(int left, int right, boolean inThread) {
		int count = mMVG.getItemCount();
		int pos = 0;
		int x = 0;
		// get the first of the left to display
		boolean sizesChanged = false;
		for (pos = 0; pos < count; pos++) {
			// Walks the cached widths until the running end passes left; e.g. widths 100,100 with
			// padding 10 and left 150 stop at item 1.
			x += mWidths[pos] + mPadding;
			if (x > left) {
				break;
			}
		}
		if (pos < count) {
			// Steps back to the start of that item, so it begins at x = 110 in that example.
			x -= mWidths[pos] + mPadding;
			for (; pos < count; pos++) {
				View child = mMVG.obtainView(pos, mPointerBoolean1,
						inThread);
				childAddMeasureLayout(child, pos, x, false,
						mPointerBoolean1.val, true);
				if (mWidths[pos] != child.getMeasuredWidth()) {
					onChildSizeChanged(mWidths[pos],
							child.getMeasuredHeight(),
							child.getMeasuredWidth(),
							child.getMeasuredHeight());
					mWidths[pos] = child.getMeasuredWidth();
					sizesChanged = true;
				}
				x += mWidths[pos] + mPadding;
				if (x > right) {
					break;
				}
			}
			// A width that differs from the cache shifts all later items, so the list is rebuilt
			// once after filling.
			if (sizesChanged) {
				relayout();
			}
		}
	}

	/**
	 * Fill the list from "mRight" to the right max
	 */
	private void fillListRight(int left, int right, int id) {
		int count = mMVG.getItemCount();
		int x = left;
		boolean sizesChanged = false;
		for (int pos = id; pos < count && x <= right; pos++) {
			View child = mMVG.obtainView(pos, mPointerBoolean1, false);
			childAddMeasureLayout(child, pos, x, false, mPointerBoolean1.val,
					true);
			if (mWidths[pos] != child.getMeasuredWidth()) {
				onChildSizeChanged(mWidths[pos], child.getMeasuredHeight(),
						child.getMeasuredWidth(), child.getMeasuredHeight());
				mWidths[pos] = child.getMeasuredWidth();
				sizesChanged = true;
			}
			x += mWidths[pos] + mPadding;
		}
		if (sizesChanged) {
			relayout();
		}
	}

	/**
	 * Fill the list from "mLeft" to the left max
	 */
	private void fillListLeft(int left, int right, int id) {
		int pos = 0;
		int x = right;
		boolean sizesChanged = false;
		// Runs from the given position down to 0 while the anchor is still right of the visible
		// left edge.
		for (pos = id; pos >= 0 && x > left; pos--) {
			View child = mMVG.obtainView(pos, mPointerBoolean1, false);
			childAddMeasureLayout(child, pos, x, true, mPointerBoolean1.val,
					true);
			if (mWidths[pos] != child.getMeasuredWidth()) {
				onChildSizeChanged(mWidths[pos], child.getMeasuredHeight(),
						child.getMeasuredWidth(), child.getMeasuredHeight());
				mWidths[pos] = child.getMeasuredWidth();
				sizesChanged = true;
			}
			x -= mWidths[pos] + mPadding;
		}
		if (sizesChanged) {
			relayout();
		}
	}

	/**
	 * Method to check the cached widths of all children.
	 * 
	 * @param childFromIndex
	 *            the first included index
	 * @param childToIndexNotIncluded
	 *            is the highest not included index
	 * @return -1 if no cache, otherwise the sum of all widths including the
	 *         padding between them. Invoke after you have cached the sized for
	 *         all views
	 */
	public int getCachedWidthOfChildren(int childFromIndex,
			int childToIndexNotIncluded) {
		if (mWidths == null) {
			return -1;
		}
		int res = 0;
		for (int i = childFromIndex; i < childToIndexNotIncluded; i++) {
			res += mWidths[i] + mPadding;
		}
		// Subtracts the trailing padding; an empty range returns -mPadding.
		return res - mPadding;
	}
}
