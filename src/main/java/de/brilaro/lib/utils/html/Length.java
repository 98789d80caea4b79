/*
 * Holds one CSS length as a type constant and a number, plus a separately set layout size in
 * pixels. parse reads a named property from a SimpleCSSInlineParser and remembers both, which
 * setValue needs in order to write back; RenderStyle.measure fills in the layout size.
 */
package de.brilaro.lib.utils.html;

import de.brilaro.lib.graphics.Unit;

public class Length {
    public static final int UNDEFINED_LENGTH = -1;
    public static final int LENGTH_AUTO = 0;
    public static final int LENGTH_PT = 1;
    public static final int LENGTH_PERCENT = 2;
    public static final int LENGTH_PX = 3;
    private int mType;
    private SimpleCSSInlineParser mCss;
    private float mValue;
    private float mLayoutSize;
    private String mField;

    public Length() {
        mType = UNDEFINED_LENGTH;
        mValue = -1;
        mLayoutSize = 0;
    }

    /**
     * Copies only the type and value; the layout size starts at 0 and no parser or field is
     * attached.
     */
    public Length(Length l) {
        mType = l.mType;
        mValue = l.mValue;
    }

    public void setRawValue(int type,float value) {
        mType = type;
        mValue = value;
    }

    public void parse(SimpleCSSInlineParser css, String fieldName) {
        mField = fieldName;
        mCss = css;
        String s = css.getCSSProperties().get(mField);
        parse(s);
    }

    public void setValue(float value, Unit unit) {
        // Concatenating a float gives, for example, "12.0" for 12f, followed by the unit's HTML
        // string.
        String v = value + unit.toHTMLString();
        mCss.getCSSProperties().put(mField, v);
        mCss.updateDOM();
    }

    private void parse(String value) {
        // A null or empty value leaves the current type and value. Suffixes match regardless of
        // case: "12PX" gives LENGTH_PX 12, "50%" gives LENGTH_PERCENT 50 and "auto" gives
        // LENGTH_AUTO; anything else, such as "1em", becomes UNDEFINED_LENGTH.
        if (value != null && value.length() != 0) {
            String s = value.toLowerCase();
            if (s.endsWith("px")) {
                mType = LENGTH_PX;
                mValue = parseFloat(2, s);
            } else if (s.endsWith("pt")) {
                mType = LENGTH_PT;
                mValue = parseFloat(2, s);
            } else if (s.endsWith("%")) {
                mType = LENGTH_PERCENT;
                mValue = parseFloat(1, s);
            } else if (s.equals("auto")) {
                mType = LENGTH_AUTO;
                mValue = UNDEFINED_LENGTH;
            } else {
                mType = UNDEFINED_LENGTH;
                mValue = UNDEFINED_LENGTH;
            }
        }
    }

    public void setLayoutSize(float v) {
        mLayoutSize = v;
    }

    public float getLayoutSize() {
        return mLayoutSize;
    }


    /**
     * Cuts off the last endOffset characters and parses the rest; a malformed number such as
     * "abcpx" yields -1.
     */
    private float parseFloat(int endOffset, String s) {
        float f = UNDEFINED_LENGTH;
        try {
            f = Float.parseFloat(s.substring(0, s.length() - endOffset));
        } catch (Exception e) {}
        return f;
    }

    public int getType() {
        return mType;
    }

    public float getValue() {
        return mValue;
    }
}
