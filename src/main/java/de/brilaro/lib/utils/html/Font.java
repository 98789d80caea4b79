/*
 * Bundles the font-related CSS properties of one element (size, color, family, weight, decoration
 * and style) and resolves them to a FontTypeface registered with FontManager. parse reads every
 * component from the same SimpleCSSInlineParser and only then looks up the face, because the
 * lookup depends on the parsed family, weight and italic flag. setThroughAndroidFont goes the
 * other way: it copies a chosen face back into the CSS and refreshes the DOM once. The components
 * and mParser get their parser in parse, so it must run before any setter that writes CSS.
 */
package de.brilaro.lib.utils.html;

import android.content.Context;
import android.graphics.Typeface;

import de.brilaro.lib.graphics.font.FontManager;
import de.brilaro.lib.graphics.font.FontTypeface;
import de.brilaro.lib.utils.Log;

public class Font {
    private Length mSize = new Length();
    private Color mColor = new Color();
    private FontFamily mFontFamily = new FontFamily();
    private FontWeight mFontWeight = new FontWeight();
    private TextDecoration mTextDecoration = new TextDecoration();
    private FontStyle mFontStyle = new FontStyle();
    private SimpleCSSInlineParser mParser;
    private FontTypeface mAndroidFont;

    public void parse(Context ctx, SimpleCSSInlineParser css) {
        mParser = css;
        getFontFamily().parse(css);
        getFontWeight().parse(css);
        // Length remembers the field name "font-size", so its setValue later writes back to the
        // same property.
        getSize().parse(css, "font-size");
        getColor().parse(css);
        getTextDecoration().parse(css);
        getFontStyle().parse(css);

        // Cleared first so that a failed lookup leaves null rather than the face from an earlier
        // parse; getAndroidFont() then returns null.
        mAndroidFont = null;
        de.brilaro.lib.graphics.font.FontFamily font = FontManager.getInstance().findFontByFamilyName(
                getFontFamily().getName());
        if (font != null) {
            // Start from the face that matches the weight constant. The italic branch below
            // replaces it only when a matching italic face exists, so a family without italics
            // keeps the upright face.
            mAndroidFont = font.findFontByType(mFontWeight.getWeight());
            if (mFontStyle.isItalic()) {
                // Normal weight asks for ITALIC and any other weight asks for BOLD_ITALIC; for
                // example, weight BOLD with font-style italic asks for BOLD_ITALIC.
                if (mFontWeight.getWeight() == Typeface.NORMAL) {
                    FontTypeface t = font.findFontByType(Typeface.ITALIC);
                    if (t != null) {
                        mAndroidFont = t;
                    }
                } else {
                    FontTypeface t = font
                            .findFontByType(Typeface.BOLD_ITALIC);
                    if (t != null) {
                        mAndroidFont = t;
                    }
                }
            }
    	} else {
    		Log.w(getClass(), "cannot find font: "
                    + getFontFamily().getName());
    	}
    }

    public Length getSize() {
        return mSize;
    }

    public void setSize(Length mSize) {
        this.mSize = mSize;
    }

    public Color getColor() {
        return mColor;
    }

    public void setColor(Color mColor) {
        this.mColor = mColor;
    }

    public FontFamily getFontFamily() {
        return mFontFamily;
    }

    public void setFontFamily(FontFamily mFontFamily) {
        this.mFontFamily = mFontFamily;
    }

    public FontWeight getFontWeight() {
        return mFontWeight;
    }

    public void setFontWeight(FontWeight mFontWeight) {
        this.mFontWeight = mFontWeight;
    }

    public TextDecoration getTextDecoration() {
        return mTextDecoration;
    }

    public void setTextDecoration(TextDecoration mTextDecoration) {
        this.mTextDecoration = mTextDecoration;
    }

    public FontStyle getFontStyle() {
        return mFontStyle;
    }

    public void setFontStyle(FontStyle mFontStyle) {
        this.mFontStyle = mFontStyle;
    }

    public void setThroughAndroidFont(FontTypeface font){
        // Each case writes weight, italic flag and family into the CSS map without refreshing the
        // DOM. ITALIC and BOLD_ITALIC set italic to true, while NORMAL and BOLD set it to false. A
        // type outside these four writes nothing.
        switch (font.type){
            case Typeface.NORMAL:
                mFontWeight.setWeight(font.type,false);
                mFontStyle.setItalic(false,false);
                mFontFamily.setName(font.getFontFamily().getFamilyName(), false);
                break;
            case Typeface.BOLD:
                mFontWeight.setWeight(font.type,false);
                mFontStyle.setItalic(false,false);
                mFontFamily.setName(font.getFontFamily().getFamilyName(), false);
                break;
            case Typeface.ITALIC:
                mFontWeight.setWeight(font.type,false);
                mFontStyle.setItalic(true,false);
                mFontFamily.setName(font.getFontFamily().getFamilyName(), false);
                break;
            case Typeface.BOLD_ITALIC:
                mFontWeight.setWeight(font.type,false);
                mFontStyle.setItalic(true,false);
                mFontFamily.setName(font.getFontFamily().getFamilyName(), false);
                break;
        }
        // A single DOM refresh runs after all three properties are written, rather than one per
        // property.
        mParser.updateDOM();
    }

    public FontTypeface getAndroidFont() {
        return mAndroidFont;
    }
}
