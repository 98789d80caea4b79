/*
 * Base tooltip holding its context node, a z-order, and the calculation of its offset from an
 * enclosing context.
 */
package de.brilaro.lib.view.tooltip;

import de.brilaro.lib.utils.IntPointer;

public abstract class Tooltip
{
    private TooltipContext mContext;

    private int mZOrder;

    public TooltipContext getContext()
    {
        return mContext;
    }

    public void setContext(TooltipContext context)
    {
        mContext = context;
    }

    public int getZOrder()
    {
        return mZOrder;
    }

    public void setZOrder(int zOrder)
    {
        this.mZOrder = zOrder;
    }

    /**
     * Overwrites left and top with the summed view offsets, from this tooltip's context up to but
     * not including cx. With a context view at left 5, its parent's view at left 20, and cx one
     * level above that, left becomes 25. If cx is not an ancestor the walk sums up to the root,
     * and with no context the result is 0.
     */
    public void getLocationForContext(TooltipContext cx, IntPointer left, IntPointer top)
    {
        int l = 0;
        int t = 0;
        TooltipContext mycx = mContext;
        while (cx != mycx && mycx != null)
        {
            l += mycx.getLeft();
            t += mycx.getTop();
            mycx = mycx.mParent;
        }
        left.val = l;
        top.val = t;
    }

}
