package de.brilaro.lib.graphics;

/**
 * In most cases the unit is not given in the colors, so the default behaviors is used. If it is set, it will usually be pixel
 * 
 * 
 */
public enum Unit {
    /**
     * the default that will use preferred units if set ard the devicedpi is different from the renderer-dpi
     */
    POINT,
    /**
     * this means, dimension and coordinates are given in absolute pixels
     */
    PIXEL,
    /**
     * the values are given by a percentage in relation to a predifined reference
     */
    PERCENT,
    DIP;

    /**
     * One point is 1/72 inch, which is about 0.3528 mm.
     */
    private static final float mPTTO1MMScale = 0.35277778F;

    /**
     * The same factor times 10, for tenths of a millimetre. For example, 10 pt gives about 35.3.
     */
    private static final float mPTTO0_1MMScale = 3.527778F;

    /**
     * Transforms points to 1/10mm
     */
    public static float pointTo0_1mm(final float pt) {
        return mPTTO0_1MMScale * pt;
    }

    /**
     * Transforms points to mm
     */
    public static float pointTo1mm(final float pt) {
        return mPTTO1MMScale * pt;
    }

    /**
     * Returns the HTMLTag for the unit
     */
    public String toHTMLString() {
        String s;
        switch (this) {
            case POINT:
                s = "pt";
                break;
            case PIXEL:
                s = "px";
                break;
            case PERCENT:
                s = "%";
                break;
            case DIP:
                s = "dip";
                break;
            // Unreachable for the four current constants; any constant added later falls back to
            // its enum name.
            default:
                s = toString();
        }
        return s;
    }
}
