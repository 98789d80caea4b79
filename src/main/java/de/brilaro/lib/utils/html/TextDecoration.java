/*
 * Tracks whether an element's CSS "text-decoration" is underline, and writes it back through the
 * parser that parse keeps.
 */
package de.brilaro.lib.utils.html;

public class TextDecoration {
    private boolean mUnderline;
    private SimpleCSSInlineParser mCss;

    public void parse(SimpleCSSInlineParser css) {
        mCss = css;
        String s = css.getCSSProperties().get("text-decoration");
        parse(s);
    }

    private void parse(String s) {
        // Values of three characters or fewer are ignored. Longer values set underline only on an
        // exact "underline", so "none" or "underline overline" clear it.
        if (s != null && s.length() > 3) {
            mUnderline = s.toLowerCase().equals("underline");
        }
    }

    public boolean isUnderline() {
        return mUnderline;
    }

    public void setUnderline(boolean underline,boolean updateDOM){
        mUnderline = underline;
        String value = underline ? "underline":"";
        mCss.getCSSProperties().put("text-decoration", value);
        if (updateDOM) {
            mCss.updateDOM();
        }
    }
}
