/*
 * Base for list layouts that size themselves from running totals of child sizes. Subclasses fill
 * mCachedWidth and mCachedHeight in cacheSizes(), which measure() calls before resolving each
 * dimension by its spec mode. onChildSizeChanged() keeps the totals current by swapping a child's
 * old size for its new one.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

/**
 * Base class for list layouts.
 */
public abstract class MLList extends MLBasic<MLListLayoutParams> {
    protected int mCachedWidth = 0;
    protected int mCachedHeight = 0;
    protected int mWidth = 0;
    protected int mHeight = 0;
    protected int mPaddingInner = 0;

    public MLList(ModularViewGroup mvg) {
        super(mvg);
    }

    @Override
    public void clear() {
        mCachedWidth = 0;
        mCachedHeight = 0;
    }

    @Override
    public void measure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int wIntrinsics = MeasureSpec.getMode(widthMeasureSpec);
        int hIntrinsics = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - mPaddingLeft - mPaddingRight;
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom;

        mWidth = -1;
        mHeight = -1;

        // Subclasses receive the sizes with the outer padding already removed.
        cacheSizes(widthSize, heightSize);

        if (wIntrinsics == MeasureSpec.EXACTLY) {
            // In exact mode the width is the available size without outer padding; the other modes
            // add the padding back.
            mWidth = widthSize;
        } else if (wIntrinsics == MeasureSpec.AT_MOST) {
            // Caps the content at the available size. For example, 200 available and 150 cached
            // give 150 plus left and right padding.
            mWidth = Math.min(widthSize, mCachedWidth) + mPaddingLeft + mPaddingRight;
        } else {
            mWidth = mCachedWidth + mPaddingLeft + mPaddingRight;
        }

        if (hIntrinsics == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else if (hIntrinsics == MeasureSpec.AT_MOST) {
            mHeight = Math.min(heightSize, mCachedHeight) + mPaddingTop + mPaddingBottom;
        } else {
            mHeight = mCachedHeight + mPaddingTop + mPaddingBottom;
        }
    }

    protected abstract void cacheSizes(int availableWidth, int availableHeight);

    @Override
    public MLListLayoutParams createLayoutParams() {
        return new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public MLListLayoutParams getLayoutParams(View v) {
        MLListLayoutParams params = null;

        // Params of another type are replaced by fresh WRAP_CONTENT params.
        if (v.getLayoutParams() != null && v.getLayoutParams() instanceof MLListLayoutParams) {
            params = (MLListLayoutParams) v.getLayoutParams();
        }

        if (params == null) {
            params = createLayoutParams();
            v.setLayoutParams(params);
        }
        return params;
    }

    /**
     * Adjusts the totals by the difference. For example, a child growing from 40 to 60 adds 20. It
     * also sets mSizedChanged.
     */
    protected void onChildSizeChanged(int oldW, int oldH, int newW, int newH) {
        mCachedWidth -= oldW;
        mCachedWidth += newW;
        mCachedHeight -= oldH;
        mCachedHeight += newH;

        mSizedChanged = true;
    }

    @Override
    public int getMeasuredWidth() {
        return mWidth;
    }

    @Override
    public int getMeasuredHeight() {
        return mHeight;
    }

    public void setPaddingInner(int innerPadding) {
        mPaddingInner = innerPadding;
    }

    public int getPaddingInner() {
        return mPaddingInner;
    }

    /**
     * Takes the padding of the parent into account!
     *
     * @param factor
     */
    @Override
    public void setViewRect(int left, int top, int right, int bottom, float factor) {
        // Shifts the rect into content coordinates while keeping its width and height.
        left -= mPaddingLeft;
        right -= mPaddingLeft;
        top -= mPaddingTop;
        bottom -= mPaddingTop;
        super.setViewRect(left, top, right, bottom, factor);
    }
}
