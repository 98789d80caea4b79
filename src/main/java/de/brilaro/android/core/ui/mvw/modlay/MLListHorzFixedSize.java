/*
 * Lays out the item views of a ModularViewGroup as a horizontal row of equal slots, each
 * mChildWidth wide with mPaddingInner between them, so slot i starts at i * (mChildWidth +
 * mPaddingInner). Positions come from this arithmetic and from the child id, which is set to the
 * item position, rather than from a width cache. layoutNormal removes children whose slots leave
 * mLeft..mRight and fills the gaps on both sides, or fills from scratch when no child is attached.
 * Each child is measured within its slot and centered horizontally in it.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

public class MLListHorzFixedSize extends MLList {

	private static final boolean	DEBUG				= false;
	private int						mChildWidth;
	private int						mChildHeight;
	
	// temporary / transient information for layout
	private RefBoolean				mPointerBoolean1	= new RefBoolean();

	public MLListHorzFixedSize(ModularViewGroup mvg) {
		super(mvg);
	}
	
	/**
	 * width sets the slot width used for measuring and positioning; height is only reported as
	 * mCachedHeight.
	 */
	public void setChildSize(int width, int height) {
		mChildWidth = width;
		mChildHeight = height;
	}

	@Override
	protected int[] getSupportedGravityModes() {
		return new int[] { Gravity.FILL, Gravity.FILL_VERTICAL, Gravity.CENTER, Gravity.CENTER_VERTICAL, Gravity.TOP, Gravity.BOTTOM };
	}

	@Override
	public void childMeasure(View child, MLListLayoutParams mlllp) {
		
		// The width is EXACTLY mChildWidth for MATCH_PARENT children or under FILL and
		// FILL_HORIZONTAL gravity, and AT_MOST mChildWidth otherwise. The height follows the same
		// rule with mHeight and FILL_VERTICAL, and a size below 1 gives UNSPECIFIED in either
		// case.
		child.measure(
				mlllp.width != ViewGroup.LayoutParams.MATCH_PARENT && 
								mGravity != Gravity.FILL && 
								mGravity != Gravity.FILL_HORIZONTAL ? 
								MeasureSpec.makeMeasureSpec(mChildWidth, mChildWidth < 1 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST) :
								MeasureSpec.makeMeasureSpec(mChildWidth, mChildWidth < 1 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY),
				mlllp.height != ViewGroup.LayoutParams.MATCH_PARENT && 
								mGravity != Gravity.FILL && 
								mGravity != Gravity.FILL_VERTICAL ? 
								MeasureSpec.makeMeasureSpec(mHeight, mHeight < 1 ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST) :
								MeasureSpec.makeMeasureSpec(mHeight, mHeight < 1 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY));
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

		boolean measuredRequested = posIncluded || child.isLayoutRequested();
		
		MLListLayoutParams mlllp = getLayoutParams(child);

		// The id stores the item position, from which removeNonVisibleViews and layoutNormal
		// compute slot positions.
		child.setId(position);

		// Reattach or add, at the end of the child list when moving left and at index 0 otherwise.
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
		int mesHeight = child.getMeasuredHeight();

		/*
		 * Layout
		 */
		int childTop = 0;
		int childLeft = offset;
		
		// FILL and FILL_VERTICAL have no case here, so such children start at the top; they were
		// measured with EXACTLY mHeight whenever mHeight is at least 1.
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
		
		int mesWidth = child.getMeasuredWidth();
		childTop += mPaddingTop;
		// the child is centered horizontally inside its fixed size slot
		if (isMovingLeft) {
			// Example moving right: mChildWidth 100, a measured width of 60 and offset 220 give
			// childLeft 240 before padding, so the child spans 240..300 inside slot 220..320.
			// Moving left, offset 320 is the slot's right edge and gives the same span.
			childLeft += mPaddingLeft + mesWidth / 2 - mChildWidth / 2;
			child.layout(childLeft - mesWidth - mlllp.rightMargin, childTop, childLeft - mlllp.rightMargin, childTop + mesHeight);
		} else {
			childLeft += mPaddingLeft - mesWidth / 2 + mChildWidth / 2;
			child.layout(childLeft + mlllp.leftMargin, childTop, childLeft + mesWidth + mlllp.leftMargin, childTop + mesHeight);
		}
		mMVG.restoreState(child);
		
		if (mOnAddViewListener != null)
			mOnAddViewListener.onAddView(child);
	}

	@Override
	protected void cacheSizes(int parentWidth, int parentHeight) {
		if (mMVG.isLayoutRequested()) {
			int childCount = mVG.getChildCount();

			// mHeight is set to -1 before remeasuring, so children remeasured here get an
			// UNSPECIFIED height.
			mHeight = -1;
			for (int i = 0; i < childCount; i++) {
				View view = mVG.getChildAt(i);
				if (view.isLayoutRequested()) {
					MLListLayoutParams mlllp = getLayoutParams(view);
					childMeasure(view, mlllp);
				}
			}
		}

		int itemCount = mMVG.getItemCount();
		// Example: 3 items, mChildWidth 100 and mPaddingInner 10 give 330 - 10 = 320.
		mCachedWidth = (mChildWidth + mPaddingInner) * itemCount - mPaddingInner;  // one padding less than items
		mCachedHeight = mChildHeight;
	}

	@Override
	protected void layoutNormal() {
		if (mVG.getChildCount() == 0) {
			fillList(mLeft, mRight, false);
		} else {
			if (mMVG.isLayoutRequested()) {
				relayout();
				return;
			}

			// remove views which are not needed
			removeNonVisibleViews();
			
			if (mVG.getChildCount() == 0) {
				fillList(mLeft, mRight, false);
			} else {
							
				// Slot id - 1 ends at id * (mChildWidth + mPaddingInner) - mPaddingInner, and slot
				// lastId + 1 starts one slot step after slot lastId. With 100 and 10, a first id
				// of 3 gives 320 and a last id of 5 gives 660.
				View child = mMVG.getFirstChild();		
				View childLast = mMVG.getLastChild();
				
				// fill the free space on the left side
				fillListLeft(mLeft, child.getId() * (mChildWidth + mPaddingInner) - mPaddingInner, child.getId() - 1);
				
				// fill the free space on the right side
				fillListRight(childLast.getId() * (mChildWidth + mPaddingInner) + mChildWidth + mPaddingInner, mRight, childLast.getId() + 1);
				
			} // mVG.getChildCount() == 0
		} // mVG.getChildCount() != 0
	}

	@Override
	public int getSpecificItemLeft(int position) {
		throw new NotYetImplementedException();
	}
	
	private void removeNonVisibleViews() {
		/*
		 * Remove all views on the left whose slot ends left of mLeft
		 */
		View childFirst = mMVG.getFirstChild(); 
		// Tests the slot bounds computed from the id, not the child's laid-out bounds.
		while (childFirst != null && (childFirst.getId() * (mChildWidth + mPaddingInner) + mChildWidth) < mLeft ) {
			mMVG.removeChild(childFirst);
			
			childFirst = mMVG.getFirstChild();
		}

		/*
		 * Remove all views on the right whose slot starts right of mRight
		 */
		View childLast = mMVG.getLastChild();
		while (childLast != null && (childLast.getId() * (mChildWidth + mPaddingInner)) > mRight ) {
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
		
		// Index of the first slot to add, clamped at 0. Example: left 250, mPaddingLeft 0,
		// mPaddingInner 10 and mChildWidth 100 give 260 / 110 - 1 = 1, so filling starts at slot 1
		// with offset 110.
		int calcLeft = (left+mPaddingLeft + mPaddingInner) / (mChildWidth + mPaddingInner) - 1;
		
		if (calcLeft < 0) {
			calcLeft = 0;
		}

		int offsetLeft = calcLeft * (mChildWidth + mPaddingInner);
		
		// Past the last item nothing is added and onLayoutFilled is not called.
		if (calcLeft >= itemCount) {
			return;
		}
		
		for (int i = calcLeft; i < itemCount; i++) {
			View child = mMVG.obtainView(i, mPointerBoolean1, posIncluded);

			childAddMeasureLayout(child, i, offsetLeft, false, mPointerBoolean1.get(), true);

			offsetLeft += mChildWidth + mPaddingInner;

			// The slot that crosses right has already been added when the loop stops.
			if (offsetLeft > right) {
				break;
			} 
		}
		
		if (mOnLayoutFilledListener != null) {
			mOnLayoutFilledListener.onLayoutFilled();
		}

	}
	
	/**
	 * Advances by the fixed slot step, so measured widths never shift later positions.
	 */
	private void fillListRight(int offsetLeft, int right, int pos_start) {
		int length = mMVG.getItemCount();
		for (int i = pos_start; i < length && offsetLeft <= right; i++ ) {
			boolean reattach;
			View child = mMVG.obtainView(i, mPointerBoolean1, false);
			reattach = mPointerBoolean1.get();

			childAddMeasureLayout(child, i, offsetLeft, false, reattach, true);

			offsetLeft += mChildWidth + mPaddingInner;
		}
	}

	private void fillListLeft(int left, int offsetLeft, int pos_start) {
		// offsetLeft is the right edge of the next slot to the left.
		for (int i = pos_start; i >= 0 && offsetLeft > left; i-- ) {
			boolean reattach;
			View child = mMVG.obtainView(i, mPointerBoolean1, false);
			reattach = mPointerBoolean1.get();

			childAddMeasureLayout(child, i, offsetLeft, true, reattach, true);
			
			offsetLeft -= mChildWidth + mPaddingInner;
		}		
	}

	public int getChildWidth() {
		return mChildWidth;
	}

	@Override
	protected String getName() {
		return "Modular Layout List Horizontal Fixed Size";
	}

	@Override
	public void setLoadingChildrenLazy(boolean isLazy) {
	}
	
}
