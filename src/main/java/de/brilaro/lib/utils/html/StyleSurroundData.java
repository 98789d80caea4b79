/*
 * Holds a style's box offsets, margins and padding, with each side defaulting to 0 px; the copy
 * constructor copies all three rectangles deeply.
 */
package de.brilaro.lib.utils.html;

public class StyleSurroundData {
    public LengthRect offset = new LengthRect(Length.LENGTH_PX,0);
    public LengthRect margin = new LengthRect(Length.LENGTH_PX,0);
    public LengthRect padding = new LengthRect(Length.LENGTH_PX,0);

    public StyleSurroundData() {
    }

    public StyleSurroundData(StyleSurroundData o) {
        offset = new LengthRect(o.offset);
        margin = new LengthRect(o.margin);
        padding = new LengthRect(o.padding);
    }
}
