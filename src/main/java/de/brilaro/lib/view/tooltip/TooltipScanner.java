/*
 * Builds a TooltipContext tree from a root view, giving each visible descendant its own node. A
 * node whose view is a TooltipProvider takes that provider's list of tooltips. Each of those
 * tooltips gets the node as its context, so it can later resolve its position. scan must run
 * before getTooltipContextGraph returns anything other than null.
 */
package de.brilaro.lib.view.tooltip;

import android.view.View;
import android.view.ViewGroup;

/**
 * this class is capable to check for tooltips.
 */
public class TooltipScanner
{
    private TooltipContext mTooltipContextGraph;

    public void scan(View v)
    {
        // create a graph
        mTooltipContextGraph = new TooltipContext(v, null);
        recursiveScan(mTooltipContextGraph);
    }

    private void recursiveScan(TooltipContext cur)
    {
        if (cur.mView instanceof TooltipProvider)
        {
            TooltipProvider tooltipProvider = (TooltipProvider) cur.mView;
            cur.mTooltips = tooltipProvider.getTooltips();
            int s = cur.mTooltips.size();
            for (int i = 0; i < s; i++)
            {
                cur.mTooltips.get(i).setContext(cur);
            }
        }

        if (cur.mView instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) cur.mView;
            int s = vg.getChildCount();
            for (int i = 0; i < s; i++)
            {
                View child = vg.getChildAt(i);
                // Invisible or gone children are skipped along with their whole subtree, while the
                // root view passed to scan is always added.
                if (child != null && child.getVisibility() == View.VISIBLE)
                {
                    TooltipContext ntc = new TooltipContext(child, cur);
                    cur.mChildren.add(ntc);
                    recursiveScan(ntc);
                }
            }
        }
    }

    public TooltipContext getTooltipContextGraph()
    {
        return mTooltipContextGraph;
    }
}
