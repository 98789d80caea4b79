/*
 * Maps CSS "font-weight" to an Android Typeface style constant and writes it back as "bold" or
 * "normal".
 */
package de.brilaro.lib.utils.html;

import android.graphics.Typeface;

public class FontWeight {
    private int mWeight = Typeface.NORMAL;
    private SimpleCSSInlineParser mCss;

    public void parse(SimpleCSSInlineParser css) {
        mCss = css;
        String s = css.getCSSProperties().get("font-weight");
        // Values shorter than three characters are ignored and keep the current weight. "normal"
        // and "500" map to NORMAL; "bold", "bolder" and "600" to "900" map to BOLD; anything else,
        // such as "400" or "lighter", maps to NORMAL.
        if (s != null && s.length() >= 3) {
            s = s.toLowerCase();
            if (s.equals("normal") || s.equals("500")) {
                mWeight = Typeface.NORMAL;
            } else if (s.equals("bold") || s.equals("bolder") || s.equals("600")
                    || s.equals("700") || s.equals("800") || s.equals("900")) {
                mWeight = Typeface.BOLD;
            } else {
                mWeight = Typeface.NORMAL;
            }
        }
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeightModelOnly(int w) {
        mWeight = w;
    }

    public void setWeight(int typefaceWeight,boolean updateDOM) {
        String value = "normal";
        mWeight = typefaceWeight;
        // BOLD and BOLD_ITALIC write "bold" and every other constant writes "normal", while
        // mWeight keeps the constant exactly as given.
        switch (typefaceWeight){
            case Typeface.BOLD:
            case Typeface.BOLD_ITALIC:
                value="bold";
                break;
        }
        mCss.getCSSProperties().put("font-weight", value);
        if (updateDOM) {
            mCss.updateDOM();
        }
    }
}
