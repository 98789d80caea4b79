/*
 * Lays out the item views of a ModularViewGroup as a horizontal row in which items may differ in
 * width. cacheSizes builds mWidths, a width cache indexed by item position and filled from
 * obtainViewSize, and the layout passes read it to find where each item starts without measuring
 * items that are off screen. layoutNormal drops children outside mLeft..mRight and then fills the
 * gaps on both sides, or fills from scratch when no child is attached. Each added child's view id
 * is set to its item position, and later passes read that id back. Whenever a measured width
 * differs from the cache, the cache and the total mCachedWidth are corrected in place.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.model.IDataLazy;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

/**
 * This layout implementation has the following attributes: <br>
 * <li> uses onAddView of mMVG
 * <li> uses restoreState of mMVG
 */
public class MLListHorz extends MLList {

	private static final boolean 	DEBUG 			= false; 

	/**
	 * Out-parameters for obtainViewSize: they receive an item's width and height.
	 */
	private RefInt					mPointerInt1	= new RefInt();
	private RefInt					mPointerInt2	= new RefInt();
	/**
	 * Out-parameter for obtainView: it receives whether the returned view can be reattached
	 * instead of added.
	 */
	private RefBoolean				mPointerBoolean1= new RefBoolean();
	
	// temporary / transient information for layout
	private int						mMaxHeight;
	/**
	 * Width of each item indexed by position; null until cacheSizes builds it, and null again
	 * after clear() or a change of parent height.
	 */
	private int[]					mWidths;
	
	/**
	 * Set by clear() and by a change of parent height, so that the next cacheSizes discards
	 * mWidths and rebuilds it.
	 */
	private boolean					mClearWidths	= false;

	/**
	 * When true, every child is cast to IDataLazy, and a child that has not finished loading keeps
	 * its cached width instead of taking its measured one.
	 */
	private boolean					mLoadingChildrenLazy = false;
	
	
	/**
	 * Receives the old and new width of an item whose measured width changed while mIsMovingLeft
	 * was set.
	 */
	public interface OnChildSizeChangedListener {
		public void onChildSizeChangedLeft(int oldWidth, int newWidth); 
	}
	
	private OnChildSizeChangedListener	mOnChildSizeChangedListener;
	
	// true while the last fill went to the left side with fillListLeft()
	private boolean					mIsMovingLeft	= false;
	
	public MLListHorz(ModularViewGroup mvg) {
		super(mvg);
	}
	
	@Override
	protected int[] getSupportedGravityModes() {
		// Only vertical modes are offered, because the horizontal position comes from the item
		// offsets.
		return new int[] { Gravity.FILL, Gravity.FILL_VERTICAL, Gravity.CENTER, Gravity.CENTER_VERTICAL, Gravity.TOP, Gravity.BOTTOM };
	}
	
	/**
	 * A width spec of 0 means UNSPECIFIED, so each child takes its own width. The height is
	 * EXACTLY mMaxHeight, the parent height stored by cacheSizes, for MATCH_PARENT children;
	 * otherwise it is AT_MOST that height, or UNSPECIFIED while the height is below 1.
	 */
	@Override
	public void childMeasure(View child, MLListLayoutParams mlllp) {
		/*
		 * We measure each child individual. Layouter determines its height at gravity FILL.
		 */
		child.measure(
				0,
				mlllp.height == ViewGroup.LayoutParams.MATCH_PARENT ?
						MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.EXACTLY) : 
						MeasureSpec.makeMeasureSpec(mMaxHeight, mMaxHeight < 1 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST));
	}

	/**
	 * Adds a new view child and measure and layout it.
	 * 
	 * @param child
	 *            to add and measure and layout
	 * @param position
	 * @param offset
	 * @param isMovingLeft
	 * @param reattach
	 * @param posIncluded
	 */
	private void childAddMeasureLayout(View child, int position, int offset, boolean isMovingLeft, boolean reattach, boolean posIncluded) {

		// Every caller in this class passes posIncluded true, so the child is always remeasured
		// here.
		boolean measuredRequested = posIncluded || child.isLayoutRequested();
		
		MLListLayoutParams mlllp = getLayoutParams(child);

		// The id carries the item position; cacheSizes and layoutNormal read it back to index
		// mWidths and to find neighbouring positions.
		child.setId(position);

		// A leftward fill puts the child at the end of the child list (-1), and any other fill
		// inserts it at index 0. A child that obtainView reported as reattachable and that was
		// added before is reattached; any other child is added and flagged in its layout params.
		if (isMovingLeft) {
			if (reattach && mlllp.viewAdded) {
				mMVG.attachViewToParent(child, -1, mlllp);
				child.invalidate(); // must be in pairs with mMVG.detachViewFromParent()
			} else {
				mMVG.addViewInLayout(child, -1, mlllp, true);
				mlllp.viewAdded = true;
			}
		} else {
			if (reattach && mlllp.viewAdded) {
				mMVG.attachViewToParent(child, 0, mlllp);
				child.invalidate(); // must be in pairs with mMVG.detachViewFromParent()				
			} else {
				mMVG.addViewInLayout(child, 0, mlllp, true);
				mlllp.viewAdded = true;
			}
		}

		/*
		 * Measure
		 */
		if (measuredRequested) {
			child.forceLayout();
			childMeasure(child, mlllp);
		} else {
			mMVG.cleanupLayoutState(child);
		}
		int mesWidth = child.getMeasuredWidth();
		int mesHeight = child.getMeasuredHeight();

		/*
		 * Layout
		 */
		if (mGravity == Gravity.FILL || mGravity == Gravity.FILL_VERTICAL) {
			// With FILL or FILL_VERTICAL the child is stretched to the full layout height,
			// whatever height it measured.
			mesHeight = mHeight;
		}
		int childTop = 0;
		int childLeft = offset;
		// FILL has no case of its own here, so a filled child starts at the top. Example: under
		// CENTER_VERTICAL, mHeight 100 and a measured height of 40 give childTop 30.
		switch (Gravity.VERTICAL_GRAVITY_MASK & mGravity) {
		case Gravity.TOP:
			break;
		case Gravity.CENTER_VERTICAL:
			childTop = mHeight / 2 - child.getMeasuredHeight() / 2;
			break;
		case Gravity.BOTTOM:
			childTop = mHeight - child.getMeasuredHeight();
			break;
		}
		
		// Offsets are in content coordinates; adding the paddings turns them into view
		// coordinates.
		childLeft += mPaddingLeft;
		childTop += mPaddingTop;
		// When moving left, the offset is the child's right edge and the child extends leftward
		// from it; otherwise the offset is its left edge.
		if (isMovingLeft) {
			child.layout(childLeft - mesWidth - mlllp.rightMargin, childTop, childLeft - mlllp.rightMargin, childTop + mesHeight);
		} else {			
			child.layout(childLeft + mlllp.leftMargin, childTop, childLeft + mesWidth + mlllp.leftMargin, childTop + mesHeight);
		}
		// Runs after layout, so the restored child and the add listener see its final bounds.
		mMVG.restoreState(child);
		
		if (mOnAddViewListener != null)
			mOnAddViewListener.onAddView(child);
	}

	@Override
	protected void cacheSizes(int parentWidth, int parentHeight) {
		// A new parent height invalidates every cached width, because children are measured
		// against that height.
		if (mMaxHeight != parentHeight) {
			mClearWidths = true;
		}
		mMaxHeight = parentHeight;

		if (mClearWidths) {
			mWidths = null;
			mClearWidths = false;
		} else if (mMVG.isLayoutRequested()) {
			int childCount = mVG.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View view = mVG.getChildAt(i);
				
				if (view.isLayoutRequested()) {
					// in lazy loading mode only children which have finished loading are measured
					if (mLoadingChildrenLazy) {
						if (((IDataLazy)view).hasFinishedLoading() == false) 
							continue;
					}
					MLListLayoutParams mlllp = getLayoutParams(view);
					childMeasure(view, mlllp);

					// the view id is the item position
					int viewId = view.getId();
					
					if (mWidths[viewId] != view.getMeasuredWidth()) {
						int cachedWidth = mWidths[viewId];
						mWidths[viewId] = view.getMeasuredWidth();
						onChildSizeChanged(cachedWidth, view.getMeasuredHeight(), view.getMeasuredWidth(), view.getMeasuredHeight());
						if (mIsMovingLeft && mOnChildSizeChangedListener != null) {
							mOnChildSizeChangedListener.onChildSizeChangedLeft(cachedWidth, view.getMeasuredWidth());
						}
					}
				}				
			}
		}
		

		/*
		 * recreate mWidths[] on the first call or after it was cleared
		 */
		if (mWidths != null) {
			return;
		}
		
		// Builds the cache once from obtainViewSize for every item, summing the widths into
		// mCachedWidth and keeping the largest height as mCachedHeight.
		int itemCount = mMVG.getItemCount();
		// With no items mWidths stays null, so layoutNormal places nothing.
		if (itemCount < 1)
			return;

		mWidths = new int[itemCount];

		mCachedWidth = 0;
		mCachedHeight = 0;
		for (int i = 0; i < itemCount; i++) {
			mMVG.obtainViewSize(i, mPointerInt1, mPointerInt2);
			mWidths[i] = mPointerInt1.get();
			mCachedWidth += mPointerInt1.get(); 
			mCachedHeight = Math.max(mCachedHeight, mPointerInt2.get());
		}
		// Inner padding lies only between items: 3 items of width 100 with mPaddingInner 10 give
		// 300 + 20 = 320.
		mCachedWidth += mPaddingInner * (itemCount - 1); 
	}

	@Override
	public void clear() {
		super.clear();
		// Forces mWidths to be rebuilt on the next cacheSizes.
		mClearWidths = true;
	}


	@Override
	protected void layoutNormal() {
		// Without a width cache no item position can be computed.
		if (mWidths == null)
			return;

		if (mVG.getChildCount() == 0) {
			fillList(mLeft, mRight, false);
		} else {
			// A pending layout request on the group goes through relayout() instead of the
			// incremental fill below.
			if (mMVG.isLayoutRequested()) {
				relayout();
				return;
			}

			// remove views which are not needed
			removeNonVisibleViews();
			
			if (mVG.getChildCount() == 0) {
				fillList(mLeft, mRight, false);
			} else {
				// The left gap is filled from the right edge of the slot before the first child,
				// which is that child's left edge minus the inner padding, in content coordinates.
				// The right gap is filled from the start of the slot after the last child.
				View child = mMVG.getFirstChild();		
				View childLast = mMVG.getLastChild();
				
				// fill the free space on the left side
				fillListLeft(mLeft, child.getLeft() - mPaddingLeft - mPaddingInner, child.getId() - 1);
				
				// fill the free space on the right side
				fillListRight(childLast.getRight() - mPaddingLeft + mPaddingInner, mRight, childLast.getId() + 1);
				
			} // mVG.getChildCount() == 0
		} // mVG.getChildCount() != 0
	}


	@Override
	public int getSpecificItemLeft(int position) {
		if (mWidths == null) {
			return 0;
		}
		
		int offset = 0;
		// Sums the widths and inner paddings of all items before position, capped at the item
		// count. Example: widths 50 and 70, mPaddingInner 10 and position 2 give 60 + 80 = 140.
		int minPos = Math.min(position, mWidths.length);
		for (int i = 0; i < minPos; i++) {
			offset += mWidths[i] + mPaddingInner;
		}
		return offset;
	}

	@Override
	protected void onChildSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
		// Keeps the total width in step with one item's change; the cached height only ever grows.
		mCachedWidth = mCachedWidth - oldWidth + newWidth;
		mCachedHeight = Math.max(mCachedHeight, newHeight);
	}

	private void removeNonVisibleViews() {
		/*
		 * Remove all views on the left whose right edge is left of mLeft
		 */
		View childFirst = mMVG.getFirstChild(); 
		// Child edges are compared in content coordinates, hence the subtracted padding. Removal
		// repeats from each end until a child reaches the visible range or no child is left.
		while (childFirst != null && childFirst.getRight() - mPaddingLeft < mLeft) {
			mMVG.removeChild(childFirst);
			childFirst = mMVG.getFirstChild();
		}

		/*
		 * Remove all views on the right whose left edge is right of mRight
		 */
		View childLast = mMVG.getLastChild();
		while (childLast != null && childLast.getLeft() - mPaddingLeft > mRight) {
			mMVG.removeChild(childLast);
			childLast = mMVG.getLastChild();
		}

	}
	
	private void fillList(int left, int right, boolean posIncluded) {
		/*
		 * The list is empty.
		 * 
		 * Find the first visible item and fill the list from there to the right.
		 */
		int itemCount = mMVG.getItemCount();
		int pos = 0;
		int calcLeft = 0;
		// Finds the first item whose end, including the inner padding after it, lies past left.
		// Example: widths 100, 100, 100, mPaddingInner 10 and left 150 give the sums 110 and then
		// 220, which stops at position 1.
		for (; pos < itemCount; pos++) {
			calcLeft += mWidths[pos] + mPaddingInner;
			if (calcLeft > left) {
				break;
			} 
		}

		// No item reaches left, so nothing is added and onLayoutFilled is not called.
		if (pos >= itemCount) {
			return;
		}

		// step back to the left edge of the first visible item
		calcLeft -= mWidths[pos] + mPaddingInner;
		
		for (int i = pos; i < itemCount; i++) {
			View child = mMVG.obtainView(i, mPointerBoolean1, posIncluded);

			childAddMeasureLayout(child, i, calcLeft, false, mPointerBoolean1.get(), true);

			// The cache takes the fresh measurement unless the child is lazy and still loading,
			// and calcLeft then advances by the corrected width. mIsMovingLeft is not reset here
			// and keeps its value from the last directional fill.
			if ((!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading()) && mWidths[i] != child.getMeasuredWidth()) {
				int tmpcachedWidth = mWidths[i];
				mWidths[i] = child.getMeasuredWidth();
				onChildSizeChanged(tmpcachedWidth, child.getMeasuredHeight(), child.getMeasuredWidth(), child.getMeasuredHeight());
				if (mIsMovingLeft && mOnChildSizeChangedListener != null) {
					mOnChildSizeChangedListener.onChildSizeChangedLeft(tmpcachedWidth, child.getMeasuredWidth());
				}
			}

			calcLeft += mWidths[i] + mPaddingInner;

			// Stops once the next item would start past right; the item that crosses right has
			// already been added.
			if (calcLeft > right) {
				break;
			} 
		}
		
		if (mOnLayoutFilledListener != null) {
			mOnLayoutFilledListener.onLayoutFilled();
		}

	}
	
	private void fillListRight(int offsetLeft, int right, int pos_start) {
		int length = mMVG.getItemCount();
		// offsetLeft is the left edge of the next item. Items are added until it passes right or
		// the positions run out, and width changes found here never reach the size listener.
		for (int i = pos_start; i < length && offsetLeft <= right; i++) {
			mIsMovingLeft = false;
			boolean reattach;
			View child = mMVG.obtainView(i, mPointerBoolean1, false);
			reattach = mPointerBoolean1.get();

			childAddMeasureLayout(child, i, offsetLeft, false, reattach, true);

			if ((!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading()) && mWidths[i] != child.getMeasuredWidth()) {
				int tmpcachedWidth = mWidths[i];
				mWidths[i] = child.getMeasuredWidth();
				onChildSizeChanged(tmpcachedWidth, child.getMeasuredHeight(), child.getMeasuredWidth(), child.getMeasuredHeight());
			}
			offsetLeft += mWidths[i] + mPaddingInner;
		}
	}

	private void fillListLeft(int left, int offsetLeft, int pos_start) {
		// offsetLeft is the right edge of the next item to the left. Positions count down until
		// that edge reaches left or position 0 has been placed.
		for (int i = pos_start; i >= 0 && offsetLeft > left; i--) {
			mIsMovingLeft = true;
			boolean reattach;
			View child = mMVG.obtainView(i, mPointerBoolean1, false);
			reattach = mPointerBoolean1.get();

			childAddMeasureLayout(child, i, offsetLeft, true, reattach, true);
			if ((!mLoadingChildrenLazy || ((IDataLazy) child).hasFinishedLoading()) && mWidths[i] != child.getMeasuredWidth()) {
				int tmpcachedWidth = mWidths[i];
				mWidths[i] = child.getMeasuredWidth();
				onChildSizeChanged(tmpcachedWidth, child.getMeasuredHeight(), child.getMeasuredWidth(), child.getMeasuredHeight());
				if (mIsMovingLeft && mOnChildSizeChangedListener != null) {
					mOnChildSizeChangedListener.onChildSizeChangedLeft(tmpcachedWidth, child.getMeasuredWidth());
				}
			}

			// Moves by the corrected width, so the next item to the left sits directly beside this
			// one.
			offsetLeft -= mWidths[i] + mPaddingInner;
		}		
	}
	
	/**
	 * Sums the widths from firstIndex up to lastIndex, exclusive, with one inner padding between
	 * each pair, and returns -1 when nothing is cached. Example: widths 50 and 70, mPaddingInner
	 * 10 and the range 0..2 give 130.
	 */
	public int getCachedWidthOfChildren(int firstIndex, int lastIndex) {
		if (mWidths == null) {
			// sizes are not cached yet
			return -1;
		}
		int width = 0;
		for (int i = firstIndex; i < lastIndex; i++) {
			width += mWidths[i] + mPaddingInner;
		}
		return width - mPaddingInner; // mPaddingInner appears one time too much.
	}

	@Override
	protected String getName() {
		return "Modular Layout List Horizontal";
	}

	@Override
	public void setLoadingChildrenLazy(boolean isLazy) {
		mLoadingChildrenLazy = isLazy;
	}

	public void setOnChildSizeChangedListener(OnChildSizeChangedListener listener) {
		mOnChildSizeChangedListener = listener;
	}
	
}
