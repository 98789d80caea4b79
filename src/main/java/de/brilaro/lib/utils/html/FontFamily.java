/*
 * Holds an element's CSS "font-family" name. parse keeps the current name when the property is
 * absent, so a name copied in by inheritance survives.
 */
package de.brilaro.lib.utils.html;

public class FontFamily {
    private SimpleCSSInlineParser mCss;
    private String fontFamily;

    public void parse(SimpleCSSInlineParser css) {
        mCss = css;
        String s = css.getCSSProperties().get("font-family");
        if (s != null) {
            fontFamily = s;
        }
    }

    public String getName() {
        return fontFamily;
    }

    /**
     * Always writes to the CSS map; when updateDOM is false, the DOM refresh is left to the
     * caller.
     */
    public void setName(String family,boolean updateDOM){
        fontFamily = family;
        mCss.getCSSProperties().put("font-family", family);
        if (updateDOM) {
            mCss.updateDOM();
        }
    }
    public void setNameModelOnly(String family) {
        fontFamily = family;
    }
}
