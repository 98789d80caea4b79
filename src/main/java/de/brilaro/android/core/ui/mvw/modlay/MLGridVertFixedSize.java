/*
 * Lays out the group's items as a vertical grid of equal cells and creates views only for rows
 * that touch the visible range. measure() takes the column count either from a fixed count or from
 * how many desired-width columns fit, derives the row count, and sizes one cell for each
 * measure-spec mode. childMeasure() then forces every child to exactly that cell. layoutNormal()
 * either fills from scratch, remeasures children after a layout request, or, on the scroll path,
 * drops rows outside mTop..mBottom and extends above the first child and below the last. Each
 * child's view id holds its item position, and the Row array records each row's top, bottom and
 * views; the fill and removal steps share both.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;

/**
 * Vertical grid layout where all items have the same size.
 * <p/>
 * All child elements get the same width and the same height, layed out like this:
 * <p/>
 * <p/>
 * <pre>
 *     0    1    2
 *     3    4    5
 * #colums = 3
 * </pre>
 */
public class MLGridVertFixedSize extends MLBasic<MLListLayoutParams> {
    private static final boolean DEBUG = false;
    /**
     * Only centered gravity is offered; childAddMeasureLayout applies no other alignment.
     */
    private static int[] SUPPORTED_GRAVITY = new int[]{Gravity.CENTER};
    protected int mWidth = 0;
    protected int mHeight = 0;
    private int mColumnWidth;

    private int mRowHeight;
    private int mColumnsCount;
    private int mRowsCount;
    /**
     * Per-row cache of bounds and views. It may be longer than mRowsCount, because it is only
     * reallocated when more rows are needed.
     */
    private Row[] mRows;

    /**
     * A value of -1 means unset. An aspect ratio above 0 makes measure() derive the row height
     * from the column width.
     */
    private int mColumnWidthDesired = -1;
    private int mRowHeightDesired = -1;
    private int mColumnsCountDesired = -1;
    private float mAspectRatioDesired = -1;

    /**
     * Out-parameter filled by obtainView() and read right after it to choose between reattaching
     * and adding the view.
     */
    private RefBoolean mAttachedFlag = new RefBoolean();
    private int mPaddingInner = 0;

    private class Row {
        int top;
        int bottom;
        View[] children;

        public Row(int columnsCount) {
            children = new View[columnsCount];
        }

        /**
         * Only grows the array. A smaller count keeps the longer array, and loops bounded by
         * mColumnsCount ignore the extra slots.
         */
        public void setColumnsCount(int count) {
            if (count > children.length) {
                children = new View[count];
            }
        }

    }

    /**
     * The same as {@link #setDesiredSize}
     *
     * @param desiredColumnWdith
     * @param desiredRowHeight
     */
    public MLGridVertFixedSize(ModularViewGroup mvg, int desiredColumnWdith, int desiredRowHeight) {
        super(mvg);
        mColumnWidthDesired = desiredColumnWdith;
        mRowHeightDesired = desiredRowHeight;
    }

    public void setDesiredSize(int desiredColumnWdith, int desiredRowHeight) {
        mColumnWidthDesired = desiredColumnWdith;
        mRowHeightDesired = desiredRowHeight;
        mVG.requestLayout();
    }

    /**
     * The row height is derived from the column width: height = width * aspectRatio
     * @param desiredColumnWdith
     * @param aspectRatio
     */
    public void setDesiredColumnWidthAndAspectRatio(int desiredColumnWdith, float aspectRatio) {
        // Unlike setDesiredSize, this does not request a layout, so it takes effect on the next
        // measure().
        mColumnWidthDesired = desiredColumnWdith;
        mAspectRatioDesired = aspectRatio;
    }

    public void setDesiredColumnsCountAndRowHeight(int desiredColumnCount, int desiredRowHeight) {
        mColumnsCountDesired = desiredColumnCount;
        mRowHeightDesired = desiredRowHeight;
    }

    /**
     * Sets the count of columns to use. This overrides the measure semantics of {@link #setDesiredColumnsCountAndRowHeight(int, int) }
     *
     * @see #setPaddingInner(int)
     *
     * @param desiredColumnCount
     * @param aspectRatio
     */
    public void setDesiredColumnsCountAndAspectRatio(int desiredColumnCount, float aspectRatio) {
        mColumnsCountDesired = desiredColumnCount;
        mAspectRatioDesired = aspectRatio;
    }

    /**
     * Sets the padding of each column. The sum of paddings is subtracted on the available item size (if measure spec
     * is MeasureSpec.Exactly). Use {@link #setPaddingLeft(int)} or {@link #setPaddingRight(int)} to apply an outer padding left or the right.
     * This is not set to children margin. If you are aware of the desired size, you may subtract the inner padding add
     * it (or parts of it) to the margins, see layout params.
     *
     * @param paddingInner
     */
    public void setPaddingInner(int paddingInner) {
        mPaddingInner = paddingInner;
    }

    public int getPaddingInner() {
        return mPaddingInner;
    }

    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        int wm = MeasureSpec.getMode(widthMeasureSpec);
        int hm = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - mPaddingLeft - mPaddingRight;
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop - mPaddingBottom;

        mWidth = -1;
        mHeight = -1;

        int childCount = mMVG.getItemCount();

        int columnsCount;
        if (mColumnsCountDesired > 0) {
            columnsCount = mColumnsCountDesired;
            // In fixed-count mode the desired column width is overwritten from the available
            // width. For example, width 300, 3 columns and inner padding 10 give 100 - 5 = 95.
            mColumnWidthDesired = widthSize / columnsCount - mPaddingInner / 2;
        } else {
            // Counts how many columns of desired width plus one gap fit. For example, width 320,
            // desired 100 and padding 10 give 320 / 110 = 2. n columns need n*(w+p)-p pixels,
            // because the last column has no trailing gap.
            columnsCount = widthSize / (mColumnWidthDesired + mPaddingInner);
            if (columnsCount * (mColumnWidthDesired + mPaddingInner) - mPaddingInner > widthSize) {
                columnsCount--;
            }
            // Keeps at least one column when the width is smaller than a single column, so the
            // divisions below never use zero.
            if (columnsCount == 0) {
                columnsCount = 1;
            }
        }
        // Rounds up, so 7 items in 3 columns give 2 + 1 = 3 rows; zero items give zero rows.
        int rowsCount = childCount / columnsCount;
        if (childCount % columnsCount > 0) {
            rowsCount++;
        }

        // The Row cache is rebuilt only when the grid shape changes. New Row objects are created
        // only when the array had to grow; otherwise existing rows widen their child arrays.
        if (rowsCount != mRowsCount || columnsCount != mColumnsCount) {
            boolean neu = false;
            if (mRows == null || mRows.length < rowsCount) {
                mRows = new Row[rowsCount];
                neu = true;
            }
            if (neu) {
                for (int i = 0; i < rowsCount; i++) {
                    mRows[i] = new Row(columnsCount);
                }
            } else {
                for (int i = 0; i < rowsCount; i++) {
                    mRows[i].setColumnsCount(columnsCount);
                }
            }
            mRowsCount = rowsCount;
            mColumnsCount = columnsCount;
        }

        if (wm == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
            // Splits the width so that n columns plus n-1 gaps fill it exactly. For example, 300
            // px, 3 columns and padding 12 give 100 - 2/3*12 = 92, and 3*92 + 2*12 = 300. The
            // float result is truncated back to int.
            mColumnWidth = widthSize / mColumnsCount;

            if (mColumnsCount > 1) {
                mColumnWidth -= (mColumnsCount - 1) / (float) mColumnsCount * mPaddingInner;
            }
        } else if (wm == MeasureSpec.AT_MOST) {
            // AT_MOST caps the column at the available width. The cap applies to this measure only.
            int columnWidth = Math.min(mColumnWidthDesired, widthSize);
            // The reported width adds the outer padding back: n columns, n-1 gaps, plus left and
            // right padding.
            mWidth = (columnWidth + mPaddingInner) * mColumnsCount - mPaddingInner + mPaddingLeft + mPaddingRight;
            mColumnWidth = columnWidth;
        } else {
            mWidth = (mColumnWidthDesired + mPaddingInner) * mColumnsCount - mPaddingInner + mPaddingLeft + mPaddingRight;
            mColumnWidth = mColumnWidthDesired;
        }

        if (hm == MeasureSpec.EXACTLY) {
            // In exact mode the rows share the height evenly, and the inner padding is not
            // subtracted from the row height.
            mHeight = heightSize;
            // With zero items there are zero rows, and the row height is 0.
            mRowHeight = mRowsCount > 0 ? heightSize / mRowsCount : 0;
        } else if (hm == MeasureSpec.AT_MOST) {
            // The derived height uses mColumnWidth from the width step above, so the width must be
            // resolved first. For example, 92 * 1.5 gives 138.
            if (mAspectRatioDesired > 0) {
                mRowHeightDesired = (int) (mColumnWidth * mAspectRatioDesired);
            }
            int rowHeight = Math.min(mRowHeightDesired, heightSize);

            mHeight = (rowHeight + mPaddingInner) * mRowsCount - mPaddingInner + mPaddingTop + mPaddingBottom;
            mRowHeight = rowHeight;
        } else {
            if (mAspectRatioDesired > 0) {
                mRowHeightDesired = (int) (mColumnWidth * mAspectRatioDesired);
            }
            mHeight = (mRowHeightDesired + mPaddingInner) * mRowsCount - mPaddingInner + mPaddingTop + mPaddingBottom;
            mRowHeight = mRowHeightDesired;
        }
    }

    @Override
    public void clear() {
        // Only drops the cached view references; the views stay attached to the group.
        for (int row = 0; row < mRowsCount; row++) {
            Row r = mRows[row];
            for (int col = 0; col < mColumnsCount; col++) {
                r.children[col] = null;
            }
        }
    }

    @Override
    public void childMeasure(View child, MLListLayoutParams childParams) {
        // Each child gets exactly one cell, whatever its layout params ask for.
        child.measure(makeMeasureSpec(mColumnWidth, EXACTLY), makeMeasureSpec(mRowHeight, EXACTLY));
    }

    @Override
    public MLListLayoutParams createLayoutParams() {
        return new MLListLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public MLListLayoutParams getLayoutParams(View v) {
        // An existing params object is cast as it is, so it must be an MLListLayoutParams; only
        // views without params get fresh WRAP_CONTENT params.
        MLListLayoutParams ret = null;
        if (v.getLayoutParams() != null) {
            ret = (MLListLayoutParams) v.getLayoutParams();
        }
        if (ret == null) {
            ret = createLayoutParams();
            v.setLayoutParams(ret);
        }
        return ret;
    }

    @Override
    public int getMeasuredWidth() {
        return mWidth;
    }

    @Override
    public int getMeasuredHeight() {
        return mHeight;
    }

    @Override
    protected int[] getSupportedGravityModes() {
        return SUPPORTED_GRAVITY;
    }

    /**
     * Attaches or adds one item view, measures it if needed, and places it in its cell. left and
     * top are content coordinates without outer padding.
     */
    private void childAddMeasureLayout(View child, int pos, int left, int top, boolean before, boolean doNotAddIfAdded, boolean reAttachDetach) {
        boolean needToMeasure = reAttachDetach || child.isLayoutRequested();

        MLListLayoutParams lp = getLayoutParams(child);

        // The id stores the item position; layoutNormal() and removeNonVisibleViews() derive the
        // row from it as id / mColumnsCount.
        child.setId(pos);

        int index = 0;
        // before selects index -1, otherwise 0, which is passed on to the parent's attach or add
        // call.
        if (before) {
            index = -1;
        }

        // A view that was added earlier and is reported as attached by obtainView() is only
        // reattached. Otherwise it is added in layout and marked, so later passes can reattach it.
        if (doNotAddIfAdded && lp.viewAdded) {
            mMVG.attachViewToParent(child, index, lp);
            child.invalidate();
        } else {
            mMVG.addViewInLayout(child, index, lp, true);
            lp.viewAdded = true;
        }

        // Every caller in this class passes reAttachDetach as true, so those children are always
        // remeasured. cleanupLayoutState() is used only when neither condition holds.
        if (needToMeasure) {
            child.forceLayout();
            childMeasure(child, lp);
        } else {
            mMVG.cleanupLayoutState(child);
        }


        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();

        // The outer padding is added here, matching setViewRect(), which subtracts it from the
        // visible rect.
        left += mPaddingLeft;
        top += mPaddingTop;

        // Centers the child in its cell. For example, cell width 92 and child width 80 move it
        // right by 46 - 40 = 6.
        if (mGravity == Gravity.CENTER) {
            left += mColumnWidth / 2 - w / 2;
            top += mRowHeight / 2 - h / 2;
        }

        // Margins only shift the child; its measured size is kept.
        child.layout(left + lp.leftMargin, top + lp.topMargin, left + w + lp.leftMargin, top + h + lp.topMargin);

        mMVG.restoreState(child);

        if (mOnAddViewListener != null) {
            mOnAddViewListener.onAddView(child);
        }
    }

    @Override
    protected void layoutNormal() {
        int count = mVG.getChildCount();

        // Nothing is laid out while rows have no height, for example with zero items in exact
        // height mode.
        if (mRowHeight < 1) {
            return;
        }

        // With no children attached yet, the visible range is filled from scratch.
        if (count == 0) {
            fillList(mTop, mBottom, false);
        } else {
            // On a layout request, only the children that asked are remeasured before relayout().
            if (mMVG.isLayoutRequested()) {
                // prüfen welche layer requested
                for (int i = 0; i < count; i++) {
                    View c = mVG.getChildAt(i);
                    if (c.isLayoutRequested()) {
                        MLListLayoutParams childLP = getLayoutParams(c);
                        childMeasure(c, childLP);
                    }
                }
                relayout();
            } else {
                // hier muss geprüft werden, ob nicht-sichtbare layer entfernt werden müssen
                this.removeNonVisibleViews();

                if (mVG.getChildCount() == 0) {
                    fillList(mTop, mBottom, false);
                } else {
                    // Positions adjacent to the current children come from their ids: fill upward
                    // from first id - 1 and downward from last id + 1.
                    View firstChild = mMVG.getFirstChild();
                    View lastChild = mMVG.getLastChild();
                    fillListUp(mTop, firstChild.getId() - 1);
                    fillListDown(mBottom, lastChild.getId() + 1);
                }
            }
        }
    }

    /**
     * The first child is top at, the last child is bottom + gap
     */
    private void fillList(int top, int bottom, boolean removeViewsFirst) {
        // Piis = permantet, In Progress Index
        int childCount = mMVG.getItemCount();
        // Finds the first row that touches top. For example, top 250, row height 100 and padding
        // 10 give row 2, so filling starts at item 2*3 = 6 with 3 columns.
        int rowNr = Math.abs(top / (mRowHeight + mPaddingInner));
        int piis = mColumnsCount * rowNr;
        // Returns without notifying mOnLayoutFilledListener when the start row lies past the last
        // item.
        if (piis >= childCount) {
            return;
        }
        int maxRows = mRows.length;
        int childNr;
        int row;
        int col;
        int left;
        int currentTop;
        View child;

        left = 0;
        // Every row starts at a multiple of row height plus gap, so rows line up with those placed
        // by fillListUp() and fillListDown().
        currentTop = (mRowHeight + mPaddingInner) * rowNr;

        row = rowNr;
        col = 0;
        for (childNr = piis; childNr < childCount; childNr++) {
            child = mMVG.obtainView(childNr, mAttachedFlag, removeViewsFirst);
            childAddMeasureLayout(child, childNr, left, currentTop, false, mAttachedFlag.get(), true);

            // The row bounds are written for each item, so a partly filled last row still gets its
            // top and bottom.
            Row actRow = mRows[row];
            actRow.top = currentTop;
            actRow.bottom = currentTop + mRowHeight;
            actRow.children[col] = child;

            // increment
            left += mColumnWidth + mPaddingInner;
            col++;

            if (col >= mColumnsCount) {
                // next row
                left = 0;

                row++;
                currentTop += mRowHeight + mPaddingInner;

                // The bottom limit is checked only after a row is complete, so the row crossing
                // bottom is filled fully. The row count caps the loop as well.
                if (currentTop > bottom || row >= maxRows) {
                    break;
                }
                col = 0;
            }
        }

        if (mOnLayoutFilledListener != null) {
            mOnLayoutFilledListener.onLayoutFilled();
        }
    }

    private void fillListDown(int bottom, int startPos) {
        int childCount = mMVG.getItemCount();
        int childNr;
        int row;
        int col;
        int top;
        int left;
        int piis = startPos;

        // The start row is derived from startPos, while col and left begin at the row's first
        // cell.
        top = (mRowHeight + mPaddingInner) * (piis / mColumnsCount);
        left = 0;

        row = (piis / mColumnsCount);
        col = 0;
        for (childNr = piis; childNr < childCount; childNr++) {
            // Stops before placing an item whose row top has reached the visible bottom.
            if (top >= bottom) {
                break;
            }

            View child = mMVG.obtainView(childNr, mAttachedFlag, false);
            childAddMeasureLayout(child, childNr, left, top, false, mAttachedFlag.get(), true);

            Row actRow = mRows[row];
            actRow.top = top;
            actRow.bottom = top + mRowHeight;
            actRow.children[col] = child;

            // increment
            left += mColumnWidth + mPaddingInner;
            col++;


            if (col >= mColumnsCount) {
                row++;
                col = 0;
                left = 0;
                top += (mRowHeight + mPaddingInner);
            }
        }
    }

    private void fillListUp(int top, int startPos) {
        int piis = startPos;
        // Walks backwards from startPos, filling each row right to left. When the first child is
        // item 0, startPos is -1 and the loop does not run.
        int row = piis / mColumnsCount;
        int col = piis % mColumnsCount;
        int lTop = (mRowHeight + mPaddingInner) * row;
        int left = (col * (mColumnWidth + mPaddingInner));

        for (int childNr = piis; childNr >= 0; childNr--) {
            // Continues while the row still reaches into the visible area. For example, with top
            // 250 and row height 100, rows starting above 150 are placed and the first row at or
            // below that stops the walk.
            if (lTop > top - (mRowHeight)) {
                View child = mMVG.obtainView(childNr, mAttachedFlag, false);
                childAddMeasureLayout(child, childNr, left, lTop, true, mAttachedFlag.get(), true);
                Row actRow = mRows[row];
                actRow.top = lTop;
                actRow.bottom = lTop + mRowHeight;
                actRow.children[col] = child;

                left -= mColumnWidth + mPaddingInner; // increment
                col--;

                // After the leftmost cell, moves to the last column of the previous row.
                if (col < 0) {
                    row--;
                    col = mColumnsCount - 1;
                    left = col * (mColumnWidth + mPaddingInner);
                    lTop -= mRowHeight + mPaddingInner;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Das Layout vor und hinter dem sichtbaren bereich kann gelöscht werden. Entfernt werden ganze Zeilen, die
     * vollständig oberhalb von mTop oder unterhalb von mBottom liegen.
     */
    private void removeNonVisibleViews() {
        // das erste element ermitteln
        View firstChild = mMVG.getFirstChild();
        // Removes whole rows from the top whose bottom is above mTop, then looks at the row of the
        // new first child. It stops when that row is the same as the one just cleared or no child
        // is left.
        if (firstChild != null) {
            int row = firstChild.getId() / mColumnsCount;
            Row r = mRows[row];
            Row n;
            while (r.bottom < mTop) {
                for (int col = 0; col < mColumnsCount; col++) {
                    View v = r.children[col];
                    mMVG.removeChild(v);
                    r.children[col] = null;
                }
                firstChild = mMVG.getFirstChild();
                if (firstChild != null) {
                    n = mRows[firstChild.getId() / mColumnsCount];
                    if (n == r) {
                        break;
                    } else {
                        r = n;
                    }
                } else {
                    break;
                }
            }
        }
        View lastChild = mMVG.getLastChild();
        if (lastChild != null) {
            int row = lastChild.getId() / mColumnsCount;
            Row r = mRows[row];
            // Does the same from the bottom for rows whose top lies below mBottom, returning when
            // no further row changes.
            while (r.top > mBottom) {
                for (int col = 0; col < mColumnsCount; col++) {
                    View v = r.children[col];
                    mMVG.removeChild(v);
                    r.children[col] = null;
                }
                lastChild = mMVG.getLastChild();
                if (lastChild != null) {
                    Row next = mRows[lastChild.getId() / mColumnsCount];
                    if (next == r) {
                        return;
                    } else {
                        r = next;
                    }
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void setLoadingChildrenLazy(boolean lazy) {

    }

    @Override
    protected String getName() {
        return "Modular Layout Grid Vertical Fixed Size";
    }

    /**
     * Takes the padding of the parent into account!
     *
     * @param factor
     */
    @Override
    public void setViewRect(int left, int top, int right, int bottom, float factor) {
        // Subtracts the outer padding from both edges on each axis, so the rect keeps its size but
        // is in the content coordinates the fill methods use.
        left -= mPaddingLeft;
        top -= mPaddingTop;
        right -= mPaddingLeft;
        bottom -= mPaddingTop;
        super.setViewRect(left, top, right, bottom, factor);
    }

    @Override
    public int getSpecificItemLeft(int position) {
        throw new NotYetImplementedException();
    }
}
