/*
 * Holds the computed style of one element: display mode, alignment, font and box margins. Styles
 * cascade by calling inherit with the parent style and then parse for the element, whose own CSS
 * overrides only the values it actually sets. measure turns parsed lengths into pixel layout sizes
 * through a LayoutContext, and createPaint builds an Android Paint from the result, so measure
 * must come before createPaint for the text size to be set.
 */
package de.brilaro.lib.utils.html;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import de.brilaro.lib.graphics.Unit;

import org.w3c.dom.Element;

public class RenderStyle {
    private Element mElement;
    public static final int DISPLAY_INLINE = 0;
    public static final int DISPLAY_BLOCK = 1;

    private int display;
    private StyleSurroundData surroundData = new StyleSurroundData();
    private Alignment alignment = new Alignment();
    private Font font = new Font();
    private SimpleCSSInlineParser mCssParser;

    public void setDisplay(int v) {
        display = v;
    }

    public void parse(Context ctx, Element elem) {
        mElement = elem;
        SimpleCSSInlineParser css = new SimpleCSSInlineParser();
        mCssParser = css;
        // Every component below reads from this one parser, so their setters write into this
        // element's style.
        css.parse(elem, elem.getAttribute("style"));

        String name = elem.getTagName().toLowerCase();
        // Only div, p and table count as block; every other tag, including body, is inline.
        if (name.equals("div") || name.equals("p") || name.equals("table")) {
            display = DISPLAY_BLOCK;
        } else {
            display = DISPLAY_INLINE;
        }

        alignment.parse(elem.getAttribute("align"));
        font.parse(ctx, css);

        surroundData.margin.left.parse(css, "margin-left");
        surroundData.margin.top.parse(css, "margin-top");
        surroundData.margin.right.parse(css, "margin-right");
        surroundData.margin.bottom.parse(css, "margin-bottom");
    }

    /**
     * Only pt font sizes and px margins get a layout size; other types keep the one they have,
     * which is 0 unless set elsewhere. For example, margin-top 8px gets a layout size of 8, and
     * 12pt gets the context's point-to-pixel conversion of 12.
     */
    public void measure(BlockElement.LayoutContext context){
        if (getFont().getSize().getType()==Length.LENGTH_PT){
            getFont().getSize().setLayoutSize(context.convert(getFont().getSize().getValue(),Unit.POINT,Unit.PIXEL));
        }
        if (getSurroundData().margin.top.getType()==Length.LENGTH_PX){
            getSurroundData().margin.top.setLayoutSize(getSurroundData().margin.top.getValue());
        }
        if (getSurroundData().margin.bottom.getType()==Length.LENGTH_PX){
            getSurroundData().margin.bottom.setLayoutSize(getSurroundData().margin.bottom.getValue());
        }
        if (getSurroundData().margin.right.getType()==Length.LENGTH_PX){
            getSurroundData().margin.right.setLayoutSize(getSurroundData().margin.right.getValue());
        }
        if (getSurroundData().margin.left.getType()==Length.LENGTH_PX){
            getSurroundData().margin.left.setLayoutSize(getSurroundData().margin.left.getValue());
        }
    }

    public Paint createPaint(BlockElement.LayoutContext context){
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getFont().getColor().getColor());

        Typeface typeface = getFont().getAndroidFont().typeface;
        textPaint.setTypeface(typeface);
        textPaint.setSubpixelText(true);
        if (getFont().getTextDecoration().isUnderline()) {
            textPaint.setUnderlineText(true);
        }
        textPaint.setTextSize(getFont().getSize().getLayoutSize());
        return textPaint;
    }

    /**
     * Copies alignment mode, color, family, weight, and the size's type and value through
     * model-only setters, so nothing is written to CSS. Italic, underline, margins and display are
     * not inherited, and a null parent leaves the defaults in place.
     */
    public void inherit(RenderStyle rs) {
        if (rs != null) {
            alignment.setMode(rs.alignment.getMode());
            font.getColor().setColorModelOnly(rs.font.getColor().getColor());
            font.getFontFamily().setNameModelOnly(rs.font.getFontFamily().getName());
            font.getFontWeight().setWeightModelOnly(rs.font.getFontWeight().getWeight());
            font.getSize().setRawValue(rs.font.getSize().getType(), rs.font.getSize().getValue());
        }
    }

    public StyleSurroundData getSurroundData() {
        return surroundData;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public int getDisplay() {
        return display;
    }

    public Font getFont() {
        return font;
    }
}
