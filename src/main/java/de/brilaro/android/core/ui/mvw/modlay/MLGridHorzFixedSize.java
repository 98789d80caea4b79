/*
 * Lays out adapter items as a horizontally scrolling grid of fixed-size cells, where positions
 * fill each column from top to bottom and then continue in the next column to the right. measure()
 * derives the row count, the column count and the cell width and height from the measure specs and
 * the desired settings, and it sizes a reusable Column array that records each column's horizontal
 * extent and its row views. layoutNormal() then fills the range between mLeft and mRight from
 * scratch, or, after a scroll, drops whole columns that left that range and fills the gaps at
 * either end. Each child's view id is set to its adapter position, and that id divided by the row
 * count maps a child back to its column. measure() must run before layout, because layout depends
 * on the cell sizes and the Column array it produces.
 */
package de.brilaro.android.core.ui.mvw.modlay;

import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefBoolean;

public class MLGridHorzFixedSize
        extends
        MLBasic<MLListLayoutParams> {
    private static final boolean        DEBUG          = false;

    /**
     * Gravities accepted by setGravity besides NO_GRAVITY, which the base class always allows; of
     * these, only CENTER changes where a child sits inside its cell.
     */
    private static int[]                SUPPORTED_GRAVITY = { Gravity.CENTER,
                                                                  Gravity.TOP };

    /**
     * Measured size from the last measure(), reset to -1 at its start and returned by
     * getMeasuredWidth and getMeasuredHeight.
     */
    protected int                       mWidth         = 0;
    protected int                       mHeight        = 0;
    /**
     * The array is reallocated only when it is too short, so its length can exceed mColumnsCount.
     */
    private Column[]                    mColumns;
    private int                         mColumnsCount;

    /**
     * Rows per column; it is also the divisor that turns a child id, which is its adapter
     * position, into a column index.
     */
    private int                         mRowsCount;

    /** For convenience, the width of the column */
    private int                         mColumnWidth;
    /**
     * Actual cell height from the last measure, used for child measure specs, vertical offsets and
     * centering.
     */
    private int                         mRowHeight;

    /** Recomputed from the row height if the aspect ratio is greater 0 */
    private int                         mColumnWidthDesired = -1;
    /**
     * A value of -1 means unset; a positive mRowsCountDesired replaces the row count derived from
     * the height and makes measure() overwrite mRowHeightDesired.
     */
    private int                         mRowHeightDesired   = -1;
    private int                         mRowsCountDesired   = -1;
    /**
     * When greater than 0, measure() recomputes the column width as the actual row height times
     * this ratio, truncated to an int.
     */
    private float                       mAspectRatioDesired = -1;

    /** Reused out-parameter for obtainView */
    private RefBoolean                  mPointerBoolean1   = new RefBoolean();
    /**
     * Gap in pixels between adjacent rows and between adjacent columns; it is not added around the
     * outside of the grid.
     */
    private int                         mPaddingInner      = 0;

    /**
     * Starts with the given desired cell size; the row count is derived from the available height
     * at measure time unless a row count setter is used.
     */
    public MLGridHorzFixedSize(ModularViewGroup parent, int cWidth, int rHeight) {
        super(parent);
        mColumnWidthDesired = cWidth;
        mRowHeightDesired = rHeight;
    }

    /**
     * Sets the desired size for the items
     * 
     * @param width
     * @param height
     */
    public void setDesiredSize(int width, int height) {
        mColumnWidthDesired = width;
        mRowHeightDesired = height;
        // Requests layout so that the next measure pass applies the new cell size.
        mVG.requestLayout();
    }

    public void setDesiredRowHeightAndAspectRatio(int rowHeight, float aRatio) {
        // Unlike setDesiredSize, this requests no layout, so the values take effect at the next
        // measure pass that happens anyway.
        mRowHeightDesired = rowHeight;
        mAspectRatioDesired = aRatio;
    }

    /**
     * Overrides the row factor and performs the calculations for the
     * column-width/height so they fit the whole space
     * 
     * @param rows
     * @param columnWidth
     */
    public void setDesiredRowsCountAndColumnWidth(int rows, int columnWidth) {
        // measure() derives the row height from this count and the available height, overwriting
        // any desired row height.
        mRowsCountDesired = rows;
        mColumnWidthDesired = columnWidth;
    }

    /**
     * Overrides the row factor and performs the calculations for the
     * column-width/height so they fit the whole space
     * 
     * @param rows
     * @param aspectRatio
     */
    public void setDesiredRowsCountAndAspectRatio(int rows, float aspectRatio) {
        // The row height comes from the count and the available height, and the column width comes
        // from that height times the ratio.
        mRowsCountDesired = rows;
        mAspectRatioDesired = aspectRatio;
    }

    /**
     * Sets the inner padding of the horizontal gridded list
     * 
     * @param padding
     */
    public void setPaddingInner(int padding) {
        mPaddingInner = padding;
    }

    public int getPaddingInner() {
        return mPaddingInner;
    }

    @Override
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode, hMode;
        int wSize, hSize;
        wMode = View.MeasureSpec.getMode(widthMeasureSpec);
        hMode = View.MeasureSpec.getMode(heightMeasureSpec);
        // Both sizes exclude the outer padding, so the cell arithmetic below works in content
        // coordinates.
        wSize = View.MeasureSpec.getSize(widthMeasureSpec) - mPaddingLeft
                - mPaddingRight;
        hSize = View.MeasureSpec.getSize(heightMeasureSpec) - mPaddingTop
                - mPaddingBottom;

        mWidth = -1;
        mHeight = -1;

        // The full adapter count is used, not the visible range, because the column count spans
        // the whole scrollable grid.
        int itemsCount = mMVG.getItemCount();

        // first, compute the stuff
        // if given explicitly by the user, we ignore the given window size
        // on the other hand, this means the user has to care about the size
        // itself
        int rows;
        // Example: hSize 500, 3 rows and an inner padding of 10 give a desired row height of 500 /
        // 3 - 5 = 161.
        if (mRowsCountDesired > 0) {
            rows = mRowsCountDesired;
            // and compute the row height
            mRowHeightDesired = hSize / rows - mPaddingInner / 2;
        } else {
            // compute the number of rows by a bruteforce method,
            rows = hSize / (mRowHeightDesired + mPaddingInner);

            // The derived row count fits as many row-plus-gap heights into hSize as it can; for
            // example, hSize 500, row height 100 and padding 10 give 500 / 110 = 4 rows, which
            // occupy 4 * 110 - 10 = 430 pixels.
            if (((rows * (mRowHeightDesired + mPaddingInner)) - mPaddingInner) > hSize) {
                rows--;
            }
            // Together with the branch for a positive desired count, this keeps rows at 1 or more,
            // so the division below is defined.
            if (rows <= 0) {
                rows = 1;
            }
        }
        // Columns are the ceiling of items over rows; for example, 10 items in 4 rows give 2
        // columns plus 1 for the remainder, so 3.
        int cols = (itemsCount / rows);
        if (itemsCount % rows > 0) {
            cols += 1;
        }

        // determine if the number of columns/rows have changed, only if
        // necessary, create a new Column[]
        if (cols != mColumnsCount || rows != mRowsCount) {
            boolean create;
            // An array that is long enough is kept and only its first cols entries are adjusted;
            // new Column objects are allocated only when the array must grow.
            if (mColumns == null || mColumns.length < cols) {
                mColumns = new Column[cols];
                create = true;
            } else {
                create = false;
            }

            if (create) {
                for (int i = 0; i < cols; i++) {
                    mColumns[i] = new Column(rows);
                }
            } else {
                // Each reused Column only grows its row array, and a smaller row count keeps the
                // longer array, which is why the loops bound rows by mRowsCount.
                for (int i = 0; i < cols; i++) {
                    Column col = mColumns[i];
                    col.setRowsCount(rows);
                }
            }
            // These cached counts decide whether the next pass repeats the array work above.
            mRowsCount = rows;
            mColumnsCount = cols;
        }

        // at this point we have computed that stuff
        // apply rule on height
        if (hMode == MeasureSpec.EXACTLY) {
            // With an exact height, rows share the space minus the gaps; for example, hSize 500, 4
            // rows and padding 10 give 125 - 3/4 * 10 = 117.5, stored as 117, and 4 * 117 + 3 * 10
            // = 498 fits.
            mHeight = hSize;
            mRowHeight = hSize / mRowsCount;
            // this are all children in the first row
            if (mRowsCount > 1) {
                mRowHeight -= (mRowsCount - 1.f) / mRowsCount * mPaddingInner;
            }
        } else if (hMode == MeasureSpec.AT_MOST) {
            // The desired row height is capped at the available height, and the measured height
            // then adds the gaps and the outer padding; for example, 4 rows of 100 with padding 10
            // give 430 plus the top and bottom padding.
            int rowHeight = Math.min(mRowHeightDesired, hSize);
            mHeight = mRowsCount * (rowHeight + mPaddingInner)
                    - mPaddingInner + mPaddingTop + mPaddingBottom;
            mRowHeight = rowHeight;
        } else {
            mHeight = mRowsCount * (mRowHeightDesired + mPaddingInner)
                    - mPaddingInner + mPaddingTop + mPaddingBottom;
            mRowHeight = mRowHeightDesired;
        }

        // apply rule on width
        if (wMode == MeasureSpec.EXACTLY) {
            // Width is handled after height because an aspect ratio derives the column width from
            // the final row height, e.g. 117 * 1.5 = 175.5 truncated to 175; in this exact case
            // the column width is not capped at wSize.
            mWidth = wSize;
            if (mAspectRatioDesired > 0) {
                mColumnWidthDesired = (int) (mRowHeight * mAspectRatioDesired);
            }
            mColumnWidth = mColumnWidthDesired;
        } else if (wMode == MeasureSpec.AT_MOST) {
            if (mAspectRatioDesired > 0) {
                mColumnWidthDesired = (int) (mRowHeight * mAspectRatioDesired);
            }
            // The total width spans every column, with gaps between them and the outer padding;
            // for example, 3 columns of 175 with padding 10 give 545 plus the left and right
            // padding.
            int columnWidth = Math.min(mColumnWidthDesired, wSize);
            mWidth = mColumnsCount * (columnWidth + mPaddingInner)
                    - mPaddingInner + mPaddingLeft + mPaddingRight;
            mColumnWidth = columnWidth;
        } else {
            if (mAspectRatioDesired > 0) {
                mColumnWidthDesired = (int) (mRowHeight * mAspectRatioDesired);
            }
            mWidth = mColumnsCount * (mColumnWidthDesired + mPaddingInner)
                    - mPaddingInner + mPaddingLeft + mPaddingRight;
            mColumnWidth = mColumnWidthDesired;
        }
    }

    @Override
    public void clear() {
        // Only the reference slots within the current counts are cleared; the views themselves are
        // not removed from the group here.
        for (int i = 0; i < mColumnsCount; i++) {
            Column col = mColumns[i];
            for (int j = 0; j < mRowsCount; j++) {
                col.children[j] = null;
            }
        }
    }

    @Override
    public void childMeasure(View child, MLListLayoutParams params) {
        // Children are measured to exactly one cell, so with CENTER gravity the centering offset
        // is zero unless a child reports a different size.
        child.measure(
                MeasureSpec.makeMeasureSpec(mColumnWidth,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public MLListLayoutParams createLayoutParams() {
        return new MLListLayoutParams(MLListLayoutParams.WRAP_CONTENT,
                MLListLayoutParams.WRAP_CONTENT);

    }

    @Override
    public MLListLayoutParams getLayoutParams(View child) {
        // Params are created lazily and set on the child, so later calls find the same instance,
        // including its viewAdded flag.
        MLListLayoutParams ret = (MLListLayoutParams) child.getLayoutParams();
        if (ret == null) {
            ret = createLayoutParams();
            child.setLayoutParams(ret);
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

    private void childAddMeasureLayout(View child, int position, int x, int y,
            boolean atFirst, boolean reuse, boolean addInLayout) {

        // All three fill methods pass addInLayout as true, so every placed child is forced to lay
        // out and is measured again.
        boolean needsLayout =
                addInLayout
                        || child.isLayoutRequested();

        MLListLayoutParams params = getLayoutParams(child);

        // The id is the adapter position; removeNonVisibleViews and layoutNormal read it back to
        // find the child's column and the positions of its neighbours.
        child.setId(position);
        // With atFirst the child goes to index -1, otherwise to index 0; a view that was reused
        // and added before is reattached instead of added again, and invalidated so that it
        // redraws.
        if (atFirst) {
            if (reuse && params.viewAdded) {
                mMVG.attachViewToParent(child, -1, params);
                child.invalidate();
            } else {
                // preventRequestLayout keeps the add from scheduling another layout pass while
                // this one is running.
                mMVG.addViewInLayout(child, -1, params, true /* preventRequestLayout */);
                params.viewAdded = true;
            }
        } else {
            if (reuse && params.viewAdded) {
                mMVG.attachViewToParent(child, 0, params);
                child.invalidate();
            } else {
                mMVG.addViewInLayout(child, 0, params,
                        true /* preventRequestLayout */);
                params.viewAdded = true;
            }
        }

        if (needsLayout) {
            child.forceLayout();
            childMeasure(child, params);

        } else {
            mMVG.cleanupLayoutState(child);
        }

        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();

        // apply the gravity within the cell
        int tx = x + mPaddingLeft;
        // x and y are content offsets; for example, column 2 with width 175 and padding 10 starts
        // at x 370, to which the left padding is added.
        int ty = y + mPaddingTop;

        // TOP and NO_GRAVITY leave the child at the cell's top-left corner; with CENTER, a cell
        // width of 175 and a child width of 150 add 87 - 75 = 12 to tx.
        if (mGravity == Gravity.CENTER) {
            tx += mColumnWidth / 2 - w / 2;
            ty += mRowHeight / 2 - h / 2;
        }

        // The left and top margins shift the whole child; the right and bottom margins are not
        // applied.
        int l = tx + params.leftMargin;
        int t = ty + params.topMargin;
        int r = tx + w + params.leftMargin;
        int b = ty + h + params.topMargin;

        child.layout(l, t, r, b);
        mMVG.restoreState(child);

        // The listener fires once for every placed child, whether it was reused or newly created.
        if (mOnAddViewListener != null) {
            mOnAddViewListener.onAddView(child);
        }
    }

    @Override
    protected void layoutNormal() {
        int childCount = mVG.getChildCount();
        // Returns until measure() has produced a positive column width and at least one column.
        if (mColumnWidth < 1 || mColumns.length < 1) {
            return;
        }

        // With no children yet, the grid is filled from scratch, starting at the column under
        // mLeft.
        if (childCount == 0) {
            fillList(mLeft, mRight, false);

        } else {
            // A pending layout request on the group triggers a full rebuild: children that asked
            // for layout are remeasured first, then relayout() removes all children and fills
            // again.
            final boolean mDataChanged = mMVG.isLayoutRequested();

            if (mDataChanged) {
                // special case. The layout was requested just because
                // an element was added. This MUST lead to an relayout
                // of the whole and not only of children which were independently
                // measured by their parents or by external triggers.
                for (int i = 0; i < childCount; i++) {
                    View child = mVG.getChildAt(i);

                    if (child.isLayoutRequested()) {
                        MLListLayoutParams params = getLayoutParams(child);
                        childMeasure(child, params);
                    }
                }
                relayout();
                return;
            }

            // fill the layout, do it in a lazy strategy, do only what
            // really is required.
            removeNonVisibleViews();
            // If no child survived the removal of columns outside mLeft to mRight, the grid is
            // refilled from scratch.
            if (mVG.getChildCount() == 0) {
                // the adapter has do be damned invalidated (e.g. elements
                // are removed and added in a fully random order)
                fillList(mLeft, mRight, false);

            } else {
                // create and add elements at the beginning of the list
                View firstChild = mMVG.getFirstChild();
                View lastChild = mMVG.getLastChild();

                // Gaps are filled outward from the surviving children by position: backward from
                // the first child's id and forward from the last child's id.
                fillListLeft(mLeft, firstChild.getId() - 1);
                fillListRight(mRight, lastChild.getId() + 1);
            }
        }
    }

    private void fillList(int atLayoutLeft, int atLayoutRight, boolean atFirst) {
        int layoutItemCount = mMVG.getItemCount();
        // The start column is the one containing atLayoutLeft; for example, 400 / (175 + 10) = 2,
        // so filling starts at x 370 with position 2 * mRowsCount, which is 8 with 4 rows.
        int currentColumnIdx = atLayoutLeft / (mColumnWidth + mPaddingInner);
        currentColumnIdx = Math.abs(currentColumnIdx);
        int offsetLeft = currentColumnIdx * (mColumnWidth + mPaddingInner);
        int offsetTop = 0;
        int currentRow = 0;
        int startPos = currentColumnIdx * mRowsCount;

        // A start beyond the last item returns before the filled listener is notified.
        if (startPos >= layoutItemCount) {
            return;
        }
        int layoutColumnCount = mColumns.length;

        // Positions are placed down a column row by row; after the last row the next column starts
        // at the top, one column width plus one gap to the right.
        for (int i = startPos; i < layoutItemCount; i++) {

            View child = mMVG.obtainView(i,
                    mPointerBoolean1,
                    atFirst);

            childAddMeasureLayout(child, i,
                    offsetLeft, offsetTop,
                    false, mPointerBoolean1.get(), true);
            Column column = mColumns[currentColumnIdx];
            column.left = offsetLeft;
            column.right = offsetLeft + mColumnWidth;
            column.children[currentRow] = child;

            offsetTop += mRowHeight + mPaddingInner;
            currentRow++;

            if (currentRow >= mRowsCount) {
                currentRow = 0;
                offsetTop = 0;
                currentColumnIdx++;
                offsetLeft += mColumnWidth + mPaddingInner;
                // The fill stops after a column is finished once the next column would start past
                // atLayoutRight, or once the Column array has no slot left; a partly filled last
                // column simply ends with the items.
                if (offsetLeft > atLayoutRight) {
                    break;
                }
                if (currentColumnIdx >= layoutColumnCount) {
                    break;
                }
            }
        }

        // Reached after every fill whose start position lies within the item count.
        if (mOnLayoutFilledListener != null) {
            mOnLayoutFilledListener.onLayoutFilled();
        }
    }

    /**
     * Adds columns to the right, starting at the given item position, until
     * the layouts right is reached
     * 
     * @param atLayoutRight
     * @param startCurrentPos
     */
    private void fillListRight(int atLayoutRight, int startCurrentPos) {
        int layoutItemCount = mMVG.getItemCount();

        // The column is derived from the position alone, while the row and the top offset always
        // start at 0.
        int currentColumnIdx = startCurrentPos / mRowsCount;

        int offsetLeft = currentColumnIdx * (mColumnWidth + mPaddingInner);
        int offsetTop = 0;
        int currentRow = 0;

        // A column is filled while its left edge is left of atLayoutRight; for example, start 12
        // with 4 rows is column 3 at 3 * 185 = 555, filled when atLayoutRight is 600, and column 4
        // at 740 then ends the loop.
        for (int i = startCurrentPos; i < layoutItemCount; i++) {
            if (offsetLeft >= atLayoutRight) {
                break;
            }

            View child = mMVG.obtainView(i,
                    mPointerBoolean1,
                    false /* atFirst */);

            childAddMeasureLayout(child, i,
                    offsetLeft, offsetTop,
                    false, mPointerBoolean1.get(), true);
            Column column = mColumns[currentColumnIdx];
            column.left = offsetLeft;
            column.right = offsetLeft + mColumnWidth;
            column.children[currentRow] = child;

            offsetTop += mRowHeight + mPaddingInner;
            currentRow++;

            if (currentRow >= mRowsCount) {
                currentRow = 0;
                offsetTop = 0;
                currentColumnIdx++;
                offsetLeft += mColumnWidth + mPaddingInner;
            }
        }
    }

    private void fillListLeft(int atLeft, int startCurrentPos) {

        // Row and column come from the position, so filling resumes in the cell just before the
        // first child; for example, position 7 with 4 rows is column 1, row 3, at x 185 and y 3 *
        // (117 + 10) = 381.
        int currentColumnIdx = startCurrentPos / mRowsCount;
        int currentRow = startCurrentPos % mRowsCount;

        int offsetLeft = (currentColumnIdx) * (mColumnWidth + mPaddingInner);
        int offsetTop = currentRow * (mRowHeight + mPaddingInner);

        // Walks positions downward and stops once a column's right edge, offsetLeft plus the
        // column width, is at or left of atLeft; with atLeft 300, column 1 at 185 is filled and
        // column 0 at 0 stops the walk, and a start of -1 skips the loop entirely.
        for (int i = startCurrentPos; i >= 0; i--) {
            // determine the current row,column
            if (offsetLeft <= atLeft - mColumnWidth) {
                // the right of the added element is already offscreen
                break;
            }

            View child = mMVG.obtainView(i,
                    mPointerBoolean1,
                    false /* atFirst */);

            // Children placed here are added with atFirst true, so they go to index -1 in the
            // group.
            childAddMeasureLayout(child, i,
                    offsetLeft, offsetTop,
                    true, mPointerBoolean1.get(), true);
            Column column = mColumns[currentColumnIdx];
            column.left = offsetLeft;
            column.right = offsetLeft + mColumnWidth;
            column.children[currentRow] = child;

            offsetTop -= mRowHeight + mPaddingInner;
            currentRow--;

            if (currentRow < 0) {
                currentRow = mRowsCount - 1;
                // After row 0, the walk continues at the bottom row of the column to the left.
                offsetTop = currentRow * (mRowHeight + mPaddingInner);
                currentColumnIdx--;
                offsetLeft -= mColumnWidth + mPaddingInner;
            }
        }
    }

    /**
     * Removes completely offscreen elements. Should be called only, if a scroll
     * operation occurred, and after cleanup, fill up the views-gap
     */
    private void removeNonVisibleViews() {
        // left
        {
            // Left pass: while the first child's column lies entirely left of mLeft, every row
            // view of that column is removed and its slot is nulled.
            View firstChild = mMVG.getFirstChild();
            if (firstChild != null) {
                Column column = mColumns[firstChild.getId() / mRowsCount];
                while (true) {
                    if (column.right < mLeft) {
                        for (int i = 0; i < mRowsCount; i++) {
                            View toRemove = column.children[i];
                            mMVG.removeChild(toRemove);
                            column.children[i] = null;
                        }
                    } else {
                        break;
                    }
                    firstChild = mMVG.getFirstChild();
                    if (firstChild == null) {
                        break;
                    }

                    // The loop moves on to the new first child's column and stops when that column
                    // is unchanged or no child remains.
                    Column newFirst = mColumns[firstChild.getId() / mRowsCount];
                    if (newFirst == column) {
                        break;
                    }
                    column = newFirst;

                }

            }
        }
        // right
        {
            // The right pass mirrors the left one and drops columns whose left edge is beyond
            // mRight.
            View lastChild = mMVG.getLastChild();
            if (lastChild != null) {
                Column column = mColumns[lastChild.getId() / mRowsCount];
                while (true) {
                    if (column.left > mRight) {
                        for (int i = 0; i < mRowsCount; i++) {
                            View toRemove = column.children[i];
                            mMVG.removeChild(toRemove);
                            column.children[i] = null;
                        }
                    } else {
                        break;
                    }
                    lastChild = mMVG.getLastChild();
                    if (lastChild == null) {
                        break;
                    }

                    Column newLast = mColumns[lastChild.getId() / mRowsCount];
                    if (newLast == column) {
                        break;
                    }
                    column = newLast;
                }
            }

        }
    }

    @Override
    protected String getName() {
        // Used in the error message that setGravity throws for an unsupported gravity.
        return "Modular Layout Grid Horizontal Fixed Size";
    }

    /**
     * Holds a column's children indexed by row, plus its left and right in content coordinates
     * without outer padding, as last set by the fill methods.
     */
    private class Column {
        View[] children;
        int    left;
        int    right;

        public Column(int rowsCount) {
            children = new View[rowsCount];
        }

        public void setRowsCount(int rows) {
            // The array only grows; replacing it drops the previous references.
            if (rows > children.length) {
                children = new View[rows];
            }
        }
    }

    @Override
    public void setLoadingChildrenLazy(boolean lazy) {
    }

    /**
     * Because of the padding of the view group, we have to shift the view rect
     * by the left and top padding.
     */
    @Override
    public void setViewRect(int left, int top, int right, int bottom, float z) {
        // Each horizontal edge is reduced by mPaddingLeft and each vertical edge by mPaddingTop
        // before the base class stores the rect and calls layout(); for example, left 100 with a
        // left padding of 8 becomes 92.
        int padLeft = mPaddingLeft;
        int padRight = mPaddingLeft;
        int padTop = mPaddingTop;
        int padBottom = mPaddingTop;

        super.setViewRect(left - padLeft,
                top - padTop,
                right - padRight,
                bottom - padBottom,
                z);
    }

    @Override
    public int getSpecificItemLeft(int relativeItemPos) {
        throw new NotYetImplementedException();
    }
}
