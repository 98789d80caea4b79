/*
 * Stores a horizontal alignment as a layouter mode, starting at LEFT, set directly or parsed from
 * an alignment keyword.
 */
package de.brilaro.lib.utils.html;

public class Alignment {
    private BlockElement.InlineElementLayouter.Mode mMode = BlockElement.InlineElementLayouter.Mode.LEFT;

    public Alignment() {
    }

    public void parse(String strAlign) {
        // Null or strings under three characters keep the current mode, but any other unknown
        // value resets it to LEFT.
        if (strAlign == null || strAlign.length() < 3) return;
        // Matching ignores case, so "Center" yields CENTER.
        strAlign = strAlign.toLowerCase();

        if (strAlign.equals("left")) mMode = BlockElement.InlineElementLayouter.Mode.LEFT;
        else if (strAlign.equals("right")) mMode = BlockElement.InlineElementLayouter.Mode.RIGHT;
        else if (strAlign.equals("center")) mMode = BlockElement.InlineElementLayouter.Mode.CENTER;
        else if (strAlign.equals("justify")) mMode = BlockElement.InlineElementLayouter.Mode.JUSTIFY;
        else mMode = BlockElement.InlineElementLayouter.Mode.LEFT; // default
    }

    public BlockElement.InlineElementLayouter.Mode getMode() {
        return mMode;
    }

    public void setMode(BlockElement.InlineElementLayouter.Mode align) {
        mMode = align;
    }
}
