/*
 * Tracks whether an element's CSS "font-style" makes it italic, and writes "italic" or "normal"
 * back through the parser that the public parse keeps.
 */
package de.brilaro.lib.utils.html;

public class FontStyle {
    private boolean italic;
    private SimpleCSSInlineParser mCss;

    public void parse(SimpleCSSInlineParser css) {
        String s = css.getCSSProperties().get("font-style");
        mCss = css;
        parse(s);
    }

    private void parse(String s) {
        // Matches "italic" anywhere in the value, ignoring case. Any other value, such as
        // "oblique", leaves the flag as it was, so parsing only ever sets it to true.
        if (s != null && s.length() >= 3) {
            if (s.toLowerCase().contains("italic")) {
                italic = true;
            }
        }
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic,boolean updateDOM){
        this.italic = italic;
        String value = italic ? "italic":"normal";
        mCss.getCSSProperties().put("font-style", value);
        if (updateDOM) {
            mCss.updateDOM();
        }
    }
}
