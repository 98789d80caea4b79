/*
 * Builds one child view per tooltip found under a chosen root view. addTooltips stores the root
 * and marks a rescan. The next onLayout, or any layout with changed bounds, scans the root with
 * TooltipScanner, removes all children, flattens the tooltip tree into TooltipContainer entries
 * and asks the subclass for a view per tooltip. Each pass then stores every tooltip's position
 * relative to the root view and hands the list to onMeasureViews and then onLayoutViews.
 */
package de.brilaro.lib.view.tooltip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is easy to handle when you want to add astraction of view to add tooltip information.
 */
public abstract class ViewGroupTooltips extends ViewGroup
{
    private TooltipContext mRootContext;
    private View mRootView;
    private ArrayList<TooltipContainer> mTooltips;
    private boolean mRelayout;

    public ViewGroupTooltips(Context context)
    {
        super(context);
    }

    /**
     * forceLayout and requestLayout make sure onLayout runs again, and the scan itself happens
     * there.
     */
    public void addTooltips(View rootView)
    {
        mRootView = rootView;
        mRelayout = true;
        forceLayout();
        requestLayout();
    }
    
    /**
     * Depth-first pre-order: a node's tooltips come before those of its children, which are
     * visited in child order.
     */
    private void extractTooltips(TooltipContext cx, ArrayList<TooltipContainer> out)
    {
        if (cx != null)
        {
            int st = cx.mTooltips.size();
            for (int i = 0; i < st; i++)
            {
                TooltipContainer c = new TooltipContainer();
                c.tooltip = cx.mTooltips.get(i);
                out.add(c);
            }
            int s = cx.mChildren.size();
            for (int i = 0; i < s; i++)
            {
                TooltipContext ntc = cx.mChildren.get(i);
                extractTooltips(ntc, out);
            }
        }
    }

    /**
     * Same as createAndAddViewsInLayout, but it uses addView, which requests a layout itself.
     */
    private void createAndAddViews()
    {
        Iterator<TooltipContainer> it = mTooltips.iterator();
        while (it.hasNext())
        {
            TooltipContainer c = it.next();
            View v = onCreateView(c.tooltip);
            c.view = v;
            if (v != null)
            {
                addView(v);
            }
            else
            {
                Log.w(getClass(), " does not support the tooltip ", c.tooltip);
                it.remove();
            }
        }
    }

    private void addTooltipsInLayout(View v)
    {
        mRootView = v;
        TooltipScanner scanner = new TooltipScanner();
        scanner.scan(v);
        // Clears the views of the previous scan so that tooltips are not added twice.
        removeAllViewsInLayout();
        // store them to a collection
        mRootContext = scanner.getTooltipContextGraph();
        mTooltips = new ArrayList<ViewGroupTooltips.TooltipContainer>();
        extractTooltips(mRootContext, mTooltips);
        createAndAddViewsInLayout();
    }
    
    /**
     * Runs inside onLayout, so addViewInLayout adds each view without requesting another layout
     * pass. Each view starts with zero-size layout params.
     */
    private void createAndAddViewsInLayout()
    {
        Iterator<TooltipContainer> it = mTooltips.iterator();
        while (it.hasNext())
        {
            TooltipContainer c = it.next();
            View v = onCreateView(c.tooltip);
            c.view = v;
            if (v != null)
            {
                addViewInLayout(v, -1, new ViewGroup.LayoutParams(0, 0));
            }
            else
            {
                // A null view from onCreateView drops the tooltip from mTooltips, so measuring and
                // layout only see tooltips that have a view.
                Log.w(getClass(), " does not support the tooltip ", c.tooltip);
                it.remove();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Until addTooltips has been called there is nothing to scan or place.
        if (mRootView == null)
        {
            return;
        }

        // A change of this group's bounds forces a full rescan, not just repositioning.
        if (changed) mRelayout = true;

        if (mRelayout)
        {
            mRelayout = false;
            addTooltipsInLayout(mRootView);
        }
            
        
        // get the points in the coordinate system of this layout
        IntPointer ix = new IntPointer();
        IntPointer iy = new IntPointer();

        int s = mTooltips.size();
        for (int i = 0; i < s; i++)
        {
            ix.val = 0;
            iy.val = 0;
            TooltipContainer c = mTooltips.get(i);
            // Passing the root context stops the offset walk at the root, so the result is in the
            // root view's own coordinates.
            c.tooltip.getLocationForContext(mRootContext, ix, iy);
            c.absoluteLeft = ix.val;
            c.absoluteTop = iy.val;
        }
        
        onMeasureViews(mTooltips);
        onLayoutViews(mTooltips);
    }

    protected abstract View onCreateView(Tooltip t);
    protected abstract void onMeasureViews(List<TooltipContainer> views);
    protected abstract void onLayoutViews(List<TooltipContainer> views);


    /**
     * Per-tooltip record filled by the enclosing class, holding the tooltip, its created view and
     * its position relative to the scanned root view.
     */
    public static class TooltipContainer
    {
        private Tooltip tooltip;
        private View view;
        private int absoluteLeft;
        private int absoluteTop;
        public Tooltip getTooltip()
        {
            return tooltip;
        }
        public View getView()
        {
            return view;
        }
        public int getAbsoluteLeft()
        {
            return absoluteLeft;
        }
        public int getAbsoluteTop()
        {
            return absoluteTop;
        }
    }
}
