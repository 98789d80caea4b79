package de.brilaro.lib.modview.modlay;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.lib.modview.ModularViewGroup;

/**
 * Basic class for the lists. You have to extend this class and implement all
 * methods to get your own list layout manager.
 * 
 * 
 */
public abstract class MLList extends MLBasic<MLListLayoutParams> {
	/**
	 * Cached width of all children (differs from measured width)
	 */
	protected int mCachedWidth = -1;
	/**
	 * Cached height of all children (differs from measured height)
	 */
	protected int mCachedHeight = -1;
	/**
	 * Measured width of all children
	 */
	protected int mWidth = 0;
	/**
	 * Measured height of all children
	 */
	protected int mHeight = 0;
	/**
	 * Padding between children, the space between two neighbor children
	 */
	protected int mPadding = 0;

	/**
	 * Contructor
	 * 
	 * @param mvg
	 *            the modular view group
	 */
	public MLList(ModularViewGroup mvg) {
		super(mvg);
	}

	@Override
	public void clear() {
		// Values below 1 make the next measure call rebuild the size cache.
		mCachedWidth = -1;
		mCachedHeight = -1;
	}

	@Override
	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		mWidth = -1;
		mHeight = -1;
		// the only problematic thing is the "at most" mode
		if (mCachedWidth < 1) {
			cacheSizes();
		}
		if (wMode == MeasureSpec.EXACTLY) {
			mWidth = wSize;
		} else if (wMode == MeasureSpec.AT_MOST) {
			// AT_MOST takes the smaller value; with a cached width of 500 and a limit of 300 the
			// result is 300.
			mWidth = Math.min(wSize, mCachedWidth);
		} else {
			// UNSPECIFIED uses the cached total, which stays -1 when there are no items.
			mWidth = mCachedWidth;
		}
		if (hMode == MeasureSpec.EXACTLY) {
			mHeight = hSize;
		} else if (hMode == MeasureSpec.AT_MOST) {
			mHeight = Math.min(hSize, mCachedHeight);
		} else {
			mHeight = mCachedHeight;
		}
	}

	@Override
	public MLListLayoutParams createLayoutParams() {
		MLListLayoutParams res = new MLListLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		return res;
	}

	@Override
	public MLListLayoutParams getLayoutParams(View child) {
		MLListLayoutParams res = (MLListLayoutParams) child.getLayoutParams();
		if (res == null) {
			res = createLayoutParams();
			child.setLayoutParams(res);
		}
		return res;
	}

	/**
	 * Applies a size delta to the running totals instead of rebuilding the cache; e.g. a total of
	 * 300 with a child going from 100 to 120 becomes 320.
	 */
	protected void onChildSizeChanged(int widthOld, int heightOld,
			int widthNew, int heightNew) {
		mCachedWidth = mCachedWidth - widthOld + widthNew;
		mCachedHeight = mCachedHeight - heightOld + heightNew;
		// Picked up by relayout, which then calls onLayoutSizeChanged once.
		mSizedChanged = true;
	}

	/**
	 * Cache the sizes of all the children. Called by measure if the cache is
	 * empty.
	 */
	protected abstract void cacheSizes();

	@Override
	public int getMeasuredWidth() {
		return mWidth;
	}

	@Override
	public int getMeasuredHeight() {
		return mHeight;
	}

	/**
	 * Set the padding. (Is simple the space between two children that should be
	 * left blank) The padding is an initial setting for the specific layout
	 * manager and should be set before the modular view is set to the layout.
	 * 
	 * @param padding
	 *            padding in pixel
	 */
	public void setPadding(int padding) {
		mPadding = padding;
	}

	/**
	 * Get the currently set padding for this view group
	 * 
	 * @return the padding in pixel
	 */
	public int getPadding() {
		return mPadding;
	}

}
