/*
 * Keeps one text color as an Android ARGB int, read from the CSS "color" property and written back
 * as a hex string. parse must run before setColor, because setColor writes through the parser that
 * parse stored; setColorModelOnly changes only the int, which is what style inheritance uses.
 */
package de.brilaro.lib.utils.html;

public class Color {
    private SimpleCSSInlineParser mCss;
    private int mColor;

    public void parse(SimpleCSSInlineParser css) {
        mCss = css;
        String value = css.getCSSProperties().get("color");
        if (value != null && value.length() >= 3) {
            try {
                mColor = android.graphics.Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                // Unsupported color syntax: keep the previous value.
            }
        }
    }

    public int getColor() {
        return mColor;
    }

    public void setColorModelOnly(int color){
        mColor = color;
    }

    public void setColor(int color) {
        mColor = color;
        String value = convert(mColor);
        mCss.getCSSProperties().put("color",value);
        mCss.updateDOM();
    }

    public final static String convert(int color){
        // Alpha is dropped and each channel becomes two lowercase hex digits, so 0x80336699 gives
        // "#336699".
        String hexstring = "#"+String.format("%02x%02x%02x", android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color)) ;
        return hexstring;
    }
}
