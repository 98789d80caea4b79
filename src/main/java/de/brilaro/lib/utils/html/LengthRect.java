/*
 * Groups four Length values, one per side of a box, as used for offset, margin and padding.
 */
package de.brilaro.lib.utils.html;

public class LengthRect {
    public Length left;
    public Length top;
    public Length right;
    public Length bottom;

    public LengthRect() {
        left = new Length();
        top = new Length();
        right = new Length();
        bottom = new Length();
    }

    /**
     * Copies deeply through Length's copy constructor, so no side is shared with the source;
     * layout sizes are not carried over.
     */
    public LengthRect(LengthRect lr) {
        left = new Length(lr.left);
        top = new Length(lr.top);
        right = new Length(lr.right);
        bottom = new Length(lr.bottom);
    }

    /**
     * Every side gets the same type and value, for example LENGTH_PX and 0.
     */
    public LengthRect(int defaultType,int defaultValue) {
        left = new Length();
        left.setRawValue(defaultType,defaultValue);
        top = new Length();
        top.setRawValue(defaultType,defaultValue);
        right = new Length();
        right.setRawValue(defaultType,defaultValue);
        bottom = new Length();
        bottom.setRawValue(defaultType,defaultValue);
    }
}
