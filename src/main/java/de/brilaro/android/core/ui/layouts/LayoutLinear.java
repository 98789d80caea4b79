package de.brilaro.android.core.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Implementation of a ViewGroup only supporting linear arrangement. The layout hosts it's children
 * arranged vertically.
 */
public class LayoutLinear extends ViewGroup {

    public LayoutLinear(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are stacked from the top padding downward at the left padding. Gravity and
        // weight have no effect on position.
        int propX = getPaddingLeft();
        int propY = getPaddingTop();

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View target = getChildAt(i);
            if (target.getVisibility() == GONE) {
                continue;
            }
            target.layout(propX, propY, propX + target.getMeasuredWidth(), propY + target.getMeasuredHeight());

            // Calculate the new position for the layout module
            propY += target.getMeasuredHeight();
        }
    }

    /**
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hModeSpec = MeasureSpec.getMode(heightMeasureSpec);
        int wDim = MeasureSpec.getSize(widthMeasureSpec);
        // UNSPECIFIED height is treated as unbounded, and weighted children are then measured in
        // the first pass as if unweighted.
        int hDim = (hModeSpec != MeasureSpec.UNSPECIFIED) ? MeasureSpec.getSize(heightMeasureSpec) : Integer.MAX_VALUE;

        // Initiate the first sizes
        wDim = wDim - getPaddingLeft() - getPaddingRight();
        // From here on hDim holds the remaining height available to children; it shrinks as each
        // unweighted child is measured.
        hDim = hDim - getPaddingTop() - getPaddingBottom();

        // Measure the complete height needed for all children aligned as linear layout
        // Required height is the height of all children. But if the height is unspecified,
        // the available height can be positive infinity
        int wBuffer = 0;
        // Padding is added to the reported width at the end; the reported height includes it here.
        int hBuffer = getPaddingTop() + getPaddingBottom();

        // Measure all child first that do not have a gravity weight
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View currentChild = getChildAt(i);
            if (currentChild.getVisibility() == GONE) {
                continue;
            }

            // Skip weighted children, they are measured afterwards with the remaining height
            if (currentChild.getLayoutParams() != null
                    && currentChild.getLayoutParams() instanceof LayoutParams
                    && hModeSpec != MeasureSpec.UNSPECIFIED
                    && ((LayoutParams) currentChild.getLayoutParams()).weight > 0) {
                continue;
            }

            // Measure the current child and reset the required heights
            ViewGroup.LayoutParams childParams = currentChild.getLayoutParams();
            // Children with a fixed height get it as an AT_MOST cap, not EXACTLY, so they can end
            // up smaller than requested.
            currentChild.measure(
                    (childParams.width >= 0 ?
                            MeasureSpec.makeMeasureSpec(childParams.width, MeasureSpec.EXACTLY) :
                            childParams.width == ViewGroup.LayoutParams.MATCH_PARENT ?
                            MeasureSpec.makeMeasureSpec(wDim, MeasureSpec.EXACTLY) :
                            MeasureSpec.makeMeasureSpec(wDim, MeasureSpec.AT_MOST)),
                    ((childParams.height == ViewGroup.LayoutParams.MATCH_PARENT ||
                            childParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) ?
                            MeasureSpec.makeMeasureSpec(hDim, MeasureSpec.AT_MOST) :
                            MeasureSpec.makeMeasureSpec(childParams.height, MeasureSpec.AT_MOST))
            );
            // Under UNSPECIFIED this subtracts from a value near Integer.MAX_VALUE, so it does not
            // overflow.
            hDim -= currentChild.getMeasuredHeight();
            hBuffer += currentChild.getMeasuredHeight();
            wBuffer = Math.max(wBuffer, currentChild.getMeasuredWidth());
        }

        // Weighted children are only measured if the height is specified.
        // If not the measuring ends here
        if (hModeSpec != MeasureSpec.UNSPECIFIED) {
            // Measure the remaining children in relation to their weight of the remaining height
            for (int i = 0; i < childCount; i++) {
                // Measure the current child and reset the required heights
                View currentChild = getChildAt(i);
                // Children that are not weighted were already measured in the first pass and are
                // skipped here.
                if (currentChild.getVisibility() == GONE || currentChild.getLayoutParams() == null ||
                        !(currentChild.getLayoutParams() instanceof LayoutParams) ||
                        ((LayoutParams) currentChild.getLayoutParams()).weight == 0.0f) {
                    continue;
                }

                ViewGroup.LayoutParams childParams = currentChild.getLayoutParams();
                // Each weight is a fraction of the height left after the unweighted children, not
                // a share of the total weight. Example: 300 remaining with weights 0.5 and 0.5
                // gives each child at most 150. Weights that add up to more than 1 can overflow
                // the available height.
                currentChild.measure(
                        childParams.width >= 0 ?
                                MeasureSpec.makeMeasureSpec(childParams.width, MeasureSpec.EXACTLY) :
                        (childParams.width == ViewGroup.LayoutParams.MATCH_PARENT) ?
                                MeasureSpec.makeMeasureSpec(wDim, MeasureSpec.EXACTLY) :
                                MeasureSpec.makeMeasureSpec(wDim, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(
                                (int) (hDim * ((LayoutParams) childParams).weight),
                                MeasureSpec.AT_MOST
                        )
                );
                hBuffer += currentChild.getMeasuredHeight();
                wBuffer = Math.max(wBuffer, currentChild.getMeasuredWidth());
            }
        }

        // Set the measured dimensions over all child elements, unless an exact size is given
        setMeasuredDimension(
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ?
                        MeasureSpec.getSize(widthMeasureSpec) :
                        wBuffer + getPaddingLeft() + getPaddingRight(),
                hModeSpec == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : hBuffer);
    }

    /**
     * Provides a layout params structure for the <code>LayoutLinear</code>. The height of a child
     * has to be explicitly given for layout purpose.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * <p>
         * The weight for vertical gravity, applied as share of the remaining height. If a weight
         * of 0 is used it is ignored.
         * </p>
         */
        public float weight = 0;

        /**
         * The gravity value of the child.
         */
        public int gravity;

        /**
         * <p>
         * Creates a new layout parameter for this class.
         * </p>
         *
         * @param ctx
         * @param attrSet
         */
        @SuppressWarnings("unused")
        public LayoutParams(Context ctx, AttributeSet attrSet) {
            super(ctx, attrSet);
        }

        /**
         * <p>
         * Creates a new instance with given parameters for the size. The given layout parameters are
         * no matching directly and may be changed later by the matching operations in a parent
         * container.
         * </p>
         *
         * @param w The width of the element.
         * @param h The height of the element.
         */
        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(ViewGroup.LayoutParams param) {
            super(param);
        }
    }
}
