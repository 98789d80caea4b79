/*
 * Tooltip anchored to a line between two points, with a text tip placed at a third point. The
 * getters derive sizes from those points. getLocationForContext places the tooltip at the top-left
 * corner of the box that encloses all three points, offset by the context chain that Tooltip
 * resolves.
 */
package de.brilaro.lib.view.tooltip;

import android.graphics.Point;

import de.brilaro.lib.utils.IntPointer;

/**
 * A double Hotspot is a line from point0 to point1. it can consists of a string of description with the string position.
 */
public class TTDoubleHotSpot extends Tooltip
{
    private Point   mSpot0;
    private Point   mSpot1;
    private Point   mTipPosition;
    private String  mTip;
    
    public TTDoubleHotSpot(Point spot0, Point spot1, Point tipPosition, String tip)
    {
        super();
        mSpot0 = spot0;
        mSpot1 = spot1;
        mTipPosition = tipPosition;
        mTip = tip;
    }

    public Point getSpot0()
    {
        return mSpot0;
    }

    public void setSpot0(Point spot0)
    {
        mSpot0 = spot0;
    }

    public Point getSpot1()
    {
        return mSpot1;
    }

    public void setSpot1(Point spot1)
    {
        mSpot1 = spot1;
    }

    public Point getTipPosition()
    {
        return mTipPosition;
    }

    public void setTipPosition(Point tipPosition)
    {
        mTipPosition = tipPosition;
    }

    /**
     * Horizontal span of the line: spot0.x 10 and spot1.x 50 give 40.
     */
    public int getPointDistanceWidth()
    {
        return Math.abs(mSpot0.x - mSpot1.x);
    }

    /**
     * Vertical gap from the lower end of the line (larger y) to the tip: spot y values 40 and 30
     * with tip y 5 give 35.
     */
    public int getPointTextDistanceHeight()
    {
        int y = mSpot0.y > mSpot1.y ? mSpot0.y : mSpot1.y;
        return Math.abs(y - mTipPosition.y);
    }

    public String getTip()
    {
        return mTip;
    }

    public void setTip(String tip)
    {
        mTip = tip;
    }

    @Override
    public void getLocationForContext(TooltipContext cx, IntPointer left, IntPointer top)
    {
        super.getLocationForContext(cx, left, top);
        // Starting at Integer.MAX_VALUE makes the first comparison always take the point's value,
        // so x and y end as the minima of the three points. For a context offset of 25 and a
        // smallest x of 10, left becomes 35.
        int x = Integer.MAX_VALUE;
        int y = Integer.MAX_VALUE;
        if (mSpot0.x < x) x = mSpot0.x;
        if (mSpot1.x < x) x = mSpot1.x;
        if (mTipPosition.x < x) x = mTipPosition.x;
        
        if (mSpot0.y < y) y = mSpot0.y;
        if (mSpot1.y < y) y = mSpot1.y;
        if (mTipPosition.y < y) y = mTipPosition.y;

        left.val += x;
        top.val += y;
    }
}
