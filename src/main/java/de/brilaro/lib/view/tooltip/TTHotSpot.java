/*
 * Tooltip anchored to one point, with a text tip and an orientation flag that uses the HORIZONTAL
 * or VERTICAL constant. Its location is the context offset from Tooltip plus the hot spot
 * coordinates.
 */
package de.brilaro.lib.view.tooltip;

import de.brilaro.lib.utils.IntPointer;

public class TTHotSpot extends Tooltip
{
    private int mHotSpotX;
    private int mHotSpotY;
    private String mTip;

    /**
     * Set only in the constructor, since there is no setter for it.
     */
    private int orientation;

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public TTHotSpot(int hotSpotX, int hotSpotY, String tip, int orientation)
    {
        super();
        mHotSpotX = hotSpotX;
        mHotSpotY = hotSpotY;
        mTip = tip;
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getHotSpotX()
    {
        return mHotSpotX;
    }

    public void setHotSpotX(int hotSpotX)
    {
        mHotSpotX = hotSpotX;
    }

    public int getHotSpotY()
    {
        return mHotSpotY;
    }

    public void setHotSpotY(int hotSpotY)
    {
        mHotSpotY = hotSpotY;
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
        // The base call assigns the context chain offset, and the hot spot is added on top of it:
        // an offset of 25 plus a hot spot x of 7 gives left 32.
        super.getLocationForContext(cx,left,top);
        left.val += mHotSpotX;
        top.val += mHotSpotY;
    }
}
