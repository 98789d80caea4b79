/*
 * Node of a tree that mirrors the view hierarchy, holding its view, parent, child nodes and
 * tooltips. Its position is the view's left and top within that view's parent.
 */
package de.brilaro.lib.view.tooltip;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TooltipContext
{
    protected View mView;
    protected TooltipContext mParent;

    protected List<TooltipContext> mChildren    = new ArrayList<TooltipContext>(0);
    protected List<Tooltip>        mTooltips    = new ArrayList<Tooltip>(0);

    public TooltipContext(View v, TooltipContext p)
    {
        mView = v;
        mParent = p;
    }

    public int getLeft()
    {
        return mView.getLeft();
    }

    public int getTop()
    {
        return mView.getTop();
    }
}
