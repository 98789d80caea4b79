/*
 * Builds, lays out and draws a small HTML-like text model on an Android Canvas. InlineTextFactory
 * turns a DOM element into a BlockElement. The block's children are InlineElementWord objects,
 * each grouping InlineElementText fragments that were split at spaces and styled from a
 * RenderStyle inherited from the parent. Callers measure a block first, so every fragment has a
 * width and height, then call layout with a target rectangle, then draw. Layout uses
 * InlineElementLayouter when the first child is inline; it breaks words into lines, places them
 * horizontally by the style's Mode and bottom-aligns each line. Otherwise BlockElementLayouter
 * stacks the child blocks downward.
 */
package de.brilaro.lib.utils.html;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import de.brilaro.lib.graphics.Unit;
import de.brilaro.lib.utils.xml.XMLHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A container whose children are either all inline words or all nested blocks; its own size is the
 * union of its children's bounds after layout, so its size, origin and margin setters have no
 * effect.
 */
public class BlockElement
    implements FormatableElement {
    /**
     * Children in display order; measure and layout look only at the first child to decide whether
     * the whole list is inline or block content, and cast the list to match, so the children must
     * all be one kind.
     */
    protected List<FormatableElement> mElements;
    /**
     * Union of the children's bounds, rebuilt at the end of layout; it stays zero-sized until the
     * first layout.
     */
    protected RectF mBounds = new RectF();
    /**
     * Style for this block; createBlockFromTag always supplies one, and the inline branch of
     * layout reads its alignment without a null check.
     */
    protected RenderStyle mRenderStyle;
    /**
     * DOM element this block was built from.
     */
    protected Element mElement;

    public BlockElement(Element parentElem, List<FormatableElement> elements,
                        RenderStyle renderStyle) {
        // The caller's list is stored by reference, so later changes to it are seen by measure,
        // layout and draw.
        this.mElements = elements;
        this.mRenderStyle = renderStyle;
        this.mElement = parentElem;
    }


    /**
     * Measures the style and then every child through the matching layouter, so each word knows
     * its width and height before layout wraps lines. An empty child list takes the block branch,
     * which measures nothing.
     */
    @Override
    public void measure(final LayoutContext layoutCtx) {
        if (mRenderStyle != null) {
            mRenderStyle.measure(layoutCtx);
        }

        RectF containerBounds = new RectF(layoutCtx.getCanvasRect());
        if (mRenderStyle != null) {
            containerBounds.left += mRenderStyle.getSurroundData().margin.left.getLayoutSize();
            containerBounds.right -= mRenderStyle.getSurroundData().margin.right.getLayoutSize();
            containerBounds.top += mRenderStyle.getSurroundData().margin.top.getLayoutSize();
            containerBounds.bottom -= mRenderStyle.getSurroundData().margin.bottom.getLayoutSize();

        }


        // A list that mixes kinds would fail with a ClassCastException when the layouter reads an
        // element as the wrong type.
        if (mElements.size() > 0 && mElements.get(0) instanceof InlineElement) {
            InlineElementLayouter layouter = new InlineElementLayouter();
            layouter.measure(layoutCtx, (List<InlineElement>)(List<?>)mElements);
        } else {
            BlockElementLayouter layouter = new BlockElementLayouter();
            layouter.measure(layoutCtx, (List<BlockElement>)(List<?>)mElements);
        }
    }

    /**
     * Returns the live child list, not a copy.
     */
    public List<FormatableElement> getChildren() {
        return mElements;
    }

    /**
     * Starts from the first child's bounds rather than an empty rect at (0,0), so the union is not
     * stretched to the origin; the loop then merges every child, the first one again without
     * effect.
     */
    private void updateBounds() {
        int s = mElements.size();
        if (s == 0) {
            mBounds.setEmpty();
        } else {
            mBounds.set(mElements.get(0).getBounds());
        }
        for (FormatableElement elem : mElements) {

            InlineElement.enlargeToContain(mBounds, elem.getBounds());

        }
    }


    /**
     * Method which, when getting a {@link RectF}, layouts the containing
     * elements on the best position, so that every element fits inside the
     * given boundary
     * 
     * @param rect
     *            - boundary to fit (layout) child elements in
     */
    public void layout(RectF rect) {
        // Child positions are set first and only then folded into mBounds, so getWidth and
        // getHeight reflect this layout only after the call returns.
        if (mElements.size() > 0 && mElements.get(0) instanceof InlineElement) {
            InlineElementLayouter layouter = new InlineElementLayouter();
            layouter.layout((List<InlineElement>)(List<?>)mElements, rect, mRenderStyle.getAlignment().getMode());
        } else {
            BlockElementLayouter layouter = new BlockElementLayouter();
            layouter.layout((List<BlockElement>)(List<?>)mElements, rect);
        }
        updateBounds();
    }

    /**
     * Draws children in list order, each at the position set by the last layout.
     */
    @Override
    public void draw(Canvas c) {
        int s = mElements.size();
        for (int i = 0; i < s; i++) {
            FormatableElement elem = mElements.get(i);
            elem.draw(c);
        }
    }

    /**
     * Width and height come from mBounds, so they reflect the last layout, not measure.
     */
    @Override
    public float getWidth() {
        return mBounds.width();
    }

    @Override
    public float getHeight() {
        return mBounds.height();
    }

    /**
     * A block's geometry is derived entirely from its children; BlockElementLayouter moves a block
     * through layout(RectF), not through these setters.
     */
    @Override
    public void setHeight(float h) {

    }

    @Override
    public void setWidth(float w) {

    }

    @Override
    public void setOriginX(float x) {

    }

    @Override
    public void setOriginY(float y) {

    }

    /**
     * Borrows the first child's top margin, which for factory-built blocks is the first word's
     * line-lowering margin; the child list must not be empty.
     */
    @Override
    public float getMarginTop() {
        return mElements.get(0).getMarginTop();
    }

    /**
     * Borrows the last child's bottom margin; the child list must not be empty.
     */
    @Override
    public float getMarginBottom() {
        return mElements.get(mElements.size() - 1).getMarginBottom();
    }

    /**
     * Horizontal margins are always zero, so stacked blocks are never indented by this class.
     */
    @Override
    public float getMarginLeft() {
        return 0;
    }

    @Override
    public float getMarginRight() {
        return 0;
    }

    @Override
    public void setMargins(float left, float top, float right, float bottom) {

    }

    @Override
    public RectF getBounds() {
        return mBounds;
    }

    /**
     * Type codes used by the layouters: 0 for text fragments, 1 for words, 2 for blocks;
     * postTextLines relies on 1 to cast to InlineElementWord.
     */
    @Override
    public int getType() {
        return 2;
    }

    @Override
    public RenderStyle getRenderStyle() {
        return mRenderStyle;
    }




    /**
     * Converts DOM elements into styled blocks of words; every style it creates first inherits
     * from the enclosing style and then parses the element itself.
     */
    public static class InlineTextFactory {
        /**
         * Only span counts as inline, compared case-insensitively.
         */
        public boolean isInlineElement(Element elem) {
            String name = elem.getNodeName();
            return name.toLowerCase().equals("span");
        }

        /**
         * Recognises td, table, tr and p, compared case-insensitively.
         */
        public boolean isBlockElement(Element elem) {
            String name = elem.getNodeName().toLowerCase();
            return name.equals("td") || name.equals("table") || name.equals("tr") || name.equals("p");
        }

        /**
         * Returns null for anything that is not a span, which createBlockFromTag treats as a child
         * to skip. A span becomes one fragment holding the text that XMLHelper extracts from it,
         * styled by the span's own parsed style.
         */
        public InlineElementText createFromTag(LayoutContext layoutCtx, Element elem,
                                               RenderStyle parentStyle) {
            InlineElementText text = null;
            // only inline elements
            if (!isInlineElement(elem)) {
                return null;
            } else {
                RenderStyle renderStyle = new RenderStyle();
                renderStyle.inherit(parentStyle);
                renderStyle.parse(layoutCtx.getAndroidContext(), elem);

                String text1 = XMLHelper.getTextContent(elem);

                text = new InlineElementText(layoutCtx, text1, renderStyle);

            }
            return text;
        }

        /**
         * Builds a block in four passes. It collects fragments from direct span children and text
         * nodes, splits them at spaces, groups the tokens into words with a separate word for
         * every space, and gives every word a top margin for line spacing. Node types other than
         * element and text, such as comments, are dropped.
         */
        public BlockElement createBlockFromTag(LayoutContext layoutCtx, Element elem,
                                               RenderStyle parentStyle) {
            if (elem == null) {
                throw new IllegalArgumentException("elem is null");
            }
            ArrayList<InlineElementText> textElements = new ArrayList<InlineElementText>();
            NodeList nodes;
            Node node;

            // One style for the whole block; direct text nodes use it, and spans use it as their
            // parent style.
            RenderStyle renderStyle = new RenderStyle();

            renderStyle.inherit(parentStyle);
            renderStyle.parse(layoutCtx.getAndroidContext(), elem);

            nodes = elem.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                node = nodes.item(i);
                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        Element elem1 = (Element)node;
                        // Non-span elements return null and are skipped, including nested p or
                        // table elements.
                        InlineElementText inlineElem = createFromTag(layoutCtx, elem1, renderStyle);
                        if (inlineElem != null) {
                            textElements.add(inlineElem);
                        }
                        break;

                    case Node.TEXT_NODE:
                        Text text = (Text)node;
                        String textValue = text.getData();
                        // Direct text is kept as is; only ' ' separates tokens later, so newlines
                        // or tabs inside it stay part of a token.
                        inlineElem = new InlineElementText(layoutCtx, textValue, renderStyle);
                        textElements.add(inlineElem);
                        break;
                }
            }
            // tokenize words
            LinkedList<InlineElementText> tokenizedTextElements = new LinkedList<InlineElementText>();
            // Each fragment is split only at ' '; for example 'ab cd' gives 'ab', ' ', 'cd', and
            // two adjacent spaces yield an empty token between them.
            for (int i = 0; i < textElements.size(); i++) {
                InlineElementText inlineText = textElements.get(i);
                List<InlineElementText> tokenizedText = inlineText.split();
                tokenizedTextElements.addAll(tokenizedText);
            }

            // bindings for word-boundaries
            ArrayList<InlineElementWord> words = new ArrayList<InlineElementWord>();

            // Consecutive non-space tokens join the same word even when they come from different
            // fragments, such as a span followed directly by text, so the styled parts of one word
            // stay together on a line. Each space becomes a word of its own: 'ab cd' gives ['ab'],
            // [' '], ['cd'].
            InlineElementWord currentWord = new InlineElementWord();
            for (InlineElementText text : tokenizedTextElements) {
                if (!text.isWhitespace()) {
                    // append tokens
                    currentWord.append(text);
                } else {
                    // word-boundary found
                    if (!currentWord.isEmpty()) {
                        // Flushes the pending word before the space word so their order is kept;
                        // an empty pending word, as after two spaces in a row, is not added.
                        words.add(currentWord);
                    }
                    InlineElementWord space = new InlineElementWord();
                    space.append(text);
                    words.add(space);
                    currentWord = new InlineElementWord();
                }
            }
            // Flushes the last word when the text does not end with a space.
            if (!currentWord.isEmpty()) {
                words.add(currentWord);
            }
            // at least an empty block element
            if (words.size() == 0) {
                // A text-free element still gets one space word, so the block takes up a line at
                // its font height instead of being empty; this also keeps getMarginTop and
                // getMarginBottom from reading an empty list.
                ArrayList<InlineElementText> e = new ArrayList<InlineElementText>(0);
                e.add(new InlineElementText(layoutCtx, " ", renderStyle));
                words.add(new InlineElementWord(e));
            }
            // do the line-height lowering calc
            for (int i = 0; i < words.size(); i++) {
                // Each word's top margin is a fifth of its largest font size; for example, a 10pt
                // word gets 2pt, converted to pixels, which alignTopToBottom places above the word
                // and counts into the line height.
                float pt = words.get(i).getLargestFontSizeInPT() * 0.2f;
                float ptLineDistance = layoutCtx.convert(pt, Unit.POINT, Unit.PIXEL);
                words.get(i).setMargins(0, ptLineDistance, 0, 0);
            }
            // The word list goes through an unchecked cast; every entry is an InlineElementWord,
            // which makes BlockElement choose the inline layouter.
            return new BlockElement(elem, (List<FormatableElement>)(List<?>)words, renderStyle);
        }
    }

    /**
     * A run of fragments laid out side by side as one unbreakable unit; its width is the sum and
     * its height the maximum of its fragments' sizes, and positioning it repositions every
     * fragment.
     */
    public static class InlineElementWord
        extends InlineElement {

        /**
         * Largest font size value among the fragments, or 0 when there are none; the caller
         * converts the result from Unit.POINT.
         */
        public float getLargestFontSizeInPT() {
            float pt = 0, m;
            int s = textElements.size();
            for (int i = 0; i < s; i++) {
                m = textElements.get(i).renderStyle.getFont().getSize().getValue();
                if (pt < m) {
                    pt = m;
                }
            }
            return pt;
        }

        /**
         * Fragments in drawing order; when the list constructor is used, this is the caller's list
         * itself.
         */
        private ArrayList<InlineElementText> textElements;

        public InlineElementWord(ArrayList<InlineElementText> textElements) {
            this.textElements = textElements;
        }

        public InlineElementWord() {
            this.textElements = new ArrayList<InlineElementText>();
        }

        public void append(InlineElementText t) {
            textElements.add(t);
        }

        /**
         * Places fragments left to right from x, advancing by each fragment's margins plus width;
         * for example, x=10 with widths 20 and 15 puts them at 10 and 30. Bounds are then rebuilt
         * from the moved fragments.
         */
        @Override
        public void setOriginX(float x) {
            super.setOriginX(x);
            for (int i = 0; i < textElements.size(); i++) {
                InlineElementText text = textElements.get(i);
                text.setOriginX(x);
                x += (text.getMarginLeft() + text.getWidth() + text.getMarginRight());
            }
            updateBounds();
        }

        /**
         * Bottom-aligns fragments within the word's height: with a word height of 20 and a 12-high
         * fragment at y=100, the fragment is set at 108, so mixed font sizes share a bottom edge.
         * Each fragment then turns that top into its baseline.
         */
        @Override
        public void setOriginY(float y) {
            super.setOriginY(y);
            for (int i = 0; i < textElements.size(); i++) {
                InlineElementText text = textElements.get(i);

                text.setOriginY(this.height + y - text.height);
            }
            updateBounds();
        }

        /**
         * Measures every fragment and derives the word's size from them; this must run before
         * setOriginY, which uses the resulting height.
         */
        @Override
        public void measure(LayoutContext layoutCtx) {
            float maxHeight = 0;
            float totalWidth = 0;
            for (int i = 0; i < textElements.size(); i++) {
                InlineElementText text = textElements.get(i);
                text.measure(layoutCtx);
                if (maxHeight < text.getHeight()) {
                    maxHeight = text.getHeight();
                }
                totalWidth += (text.getMarginLeft() + text.getWidth() + text.getMarginRight());
            }
            this.width = totalWidth;
            this.height = maxHeight;

            updateBounds();
        }

        @Override
        public void draw(Canvas c) {
            // Delegates to each fragment, which draws at its own baseline.
            int s = textElements.size();
            for (int i = 0; i < s; i++) {
                textElements.get(i).draw(c);
            }
        }

        /**
         * Union of the fragment bounds, or empty when there are no fragments.
         */
        private void updateBounds() {
            int s = textElements.size();
            if (s == 0) {
                bounds.setEmpty();
            } else {
                bounds.set(textElements.get(0).getBounds());
            }
            for (int i = 1; i < s; i++) {
                InlineElementText text = textElements.get(i);
                enlargeToContain(bounds, text.getBounds());
            }
        }

        /**
         * @return true if there are no fragments
         */
        public boolean isEmpty() {
            return textElements.size() == 0;
        }

        /**
         * @return true if there is only one fragment and it is only a
         *         singlewhitespace
         */
        public boolean isWhiteSpace() {
            // Differs from InlineElementText.isWhitespace: it asks whether the whole word is a
            // single space fragment, which is how postTextLines recognises a trailing space.
            return textElements.size() == 1 && textElements.get(0).isWhitespace();
        }

        /**
         * Concatenates fragment texts without separators; a word built from 'ab' and 'c' prints
         * 'abc'.
         */
        @Override
        public String toString() {
            String s = "";
            for (InlineElementText t : textElements) {
                s += t.text;
            }
            return s;
        }

        /**
         * Type 1 lets the layouter identify words and cast them to this class.
         */
        @Override
        public int getType() {
            return 1;
        }

        /**
         * Words carry no style of their own; styles live on their fragments.
         */
        @Override
        public RenderStyle getRenderStyle() {
            return null;
        }

        public List<InlineElementText> getTextFragments() {
            return textElements;
        }

    }

    /**
     * A single styled string drawn with one Paint; originY holds the text baseline, not the top,
     * while bounds describe the box from its top.
     */
    public static class InlineElementText
        extends InlineElement {

        /**
         * Used by split, which fills the fields directly and shares this fragment's paint and
         * style instead of building new ones.
         */
        private InlineElementText() {

        }

        public String getText() {
            return text;
        }

        /**
         * Token text; it may be null, which measure and draw both handle.
         */
        protected String text;

        protected RenderStyle renderStyle;

        /**
         * Created from the style in the constructor; fragments produced by split share the same
         * instance.
         */
        protected Paint paint;

        /**
         * The style is stored by reference: in createBlockFromTag every direct text node of a
         * block, and every token split from it, points to the same RenderStyle.
         */
        public InlineElementText(LayoutContext layoutCtx, String text, RenderStyle renderStyle) {
            this.text = text;
            this.renderStyle = renderStyle;
            renderStyle.measure(layoutCtx);
            this.paint = renderStyle.createPaint(layoutCtx);
        }

        @Override
        public void setOriginX(float x) {
            super.setOriginX(x);
            updateBounds();
        }

        /**
         * Takes the top of the text box and stores the baseline one text size lower, because
         * Canvas.drawText expects a baseline; y=100 with text size 20 stores 120, and updateBounds
         * maps it back to a top of 100.
         */
        @Override
        public void setOriginY(float y) {
            super.setOriginY(y + paint.getTextSize());
            updateBounds();
        }

        /**
         * The box runs from originY - textSize down to that top plus height; after measure, height
         * equals the text size, so with originY 120 and size 20 the bounds span 100 to 120 and end
         * at the baseline.
         */
        private void updateBounds() {
            bounds.set(originX, originY - paint.getTextSize(), originX + width, originY + height
                - paint.getTextSize());
        }

        /**
         * Width is the advance the paint measures and height is the text size. Null or empty text,
         * including the empty tokens from split, measures as zero size and leaves the bounds as
         * they were.
         */
        @Override
        public void measure(LayoutContext layoutCtx) {
            if (text == null || text.length() == 0 || paint == null) {
                width = 0;
                height = 0;
            } else {
                width = paint.measureText(text);
                height = paint.getTextSize();
                updateBounds();
            }
        }

        @Override
        public void draw(Canvas c) {
            if (text != null && paint != null) {
                // Draws at originX and the stored baseline.
                c.drawText(text, originX, originY, paint);
            }
        }

        /**
         * True only for a fragment of exactly one ' ' character, which is what split produces for
         * each space; tabs or other whitespace do not count.
         */
        public boolean isWhitespace() {
            return (text != null && text.length() == 1 && text.charAt(0) == ' ');
        }

        /**
         * Returns this fragment alone in a list when there is no space; otherwise it returns the
         * tokens and ' ' separators in order, so ' a' gives '', ' ', 'a'. New fragments share the
         * paint and style and have zero size until measure runs.
         */
        public List<InlineElementText> split() {
            List<InlineElementText> res;
            if (text == null || text.length() == 0 || !text.contains(" ")) {
                res = new ArrayList<InlineElementText>(1);
                res.add(this);
            } else {
                res = new ArrayList<InlineElementText>();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == ' ') {
                        String token = sb.toString();
                        sb.setLength(0);
                        InlineElementText elem = new InlineElementText();
                        elem.text = token;
                        elem.paint = this.paint;
                        elem.renderStyle = this.renderStyle;
                        res.add(elem);
                        // new whitespace
                        InlineElementText elemSpace = new InlineElementText();
                        elemSpace.text = " ";
                        elemSpace.paint = this.paint;
                        elemSpace.renderStyle = this.renderStyle;
                        res.add(elemSpace);
                    } else {
                        sb.append(c);
                    }
                }
                // Adds the text after the last space; text that ends in a space adds no empty
                // token here.
                if (sb.length() > 0) {
                    String token = sb.toString();
                    InlineElementText elem = new InlineElementText();
                    elem.text = token;
                    elem.paint = this.paint;
                    elem.renderStyle = this.renderStyle;
                    res.add(elem);
                }

            }
            return res;

        }

        @Override
        public String toString() {
            return "InlineElementText [text=" + text + ", originX=" + originX + ", originY="
                + originY + ", height=" + height + ", width=" + width + "]";
        }

        /**
         * Type 0 marks a plain fragment.
         */
        @Override
        public int getType() {
            return 0;
        }

        @Override
        public RenderStyle getRenderStyle() {
            return renderStyle;
        }

    }

    /**
     * Shared state for anything the inline layouter can place: position, size, margins, bounds,
     * and a visibility flag the layouter sets on each pass. Subclasses keep bounds in step with
     * origin and size.
     */
    public static abstract class InlineElement
        implements FormatableElement {

        /**
         * Returned by reference from getBounds, so a caller that keeps it sees later updates.
         */
        protected RectF bounds = new RectF();
        /**
         * Set by the layouter; subclasses decide what it marks, and InlineElementText treats
         * originY as the baseline.
         */
        protected float originX;
        protected float originY;

        protected float width;
        protected float height;

        /**
         * Added around width and height by line breaking and alignment; createBlockFromTag gives
         * words only a top margin.
         */
        protected float marginTop;
        protected float marginBottom;
        protected float marginLeft;
        protected float marginRight;

        /**
         * Cleared by postTextLines for a trailing space and restored by resetLines at the start of
         * each layout.
         */
        protected boolean visible = true;

        @Override
        public float getWidth() {
            return width;
        }

        @Override
        public float getHeight() {
            return height;
        }

        @Override
        public void setHeight(float h) {
            this.height = h;
        }

        @Override
        public void setWidth(float w) {
            this.width = w;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public void setOriginX(float x) {
            this.originX = x;
        }

        @Override
        public void setOriginY(float y) {
            this.originY = y;
        }

        @Override
        public float getMarginTop() {
            return marginTop;
        }

        @Override
        public float getMarginBottom() {
            return marginBottom;
        }

        @Override
        public float getMarginLeft() {
            return marginLeft;
        }

        @Override
        public float getMarginRight() {
            return marginRight;
        }

        /**
         * Parameter order is left, top, right, bottom, which the setMargins(0, d, 0, 0) call in
         * createBlockFromTag relies on.
         */
        @Override
        public void setMargins(float left, float top, float right, float bottom) {
            this.marginTop = top;
            this.marginLeft = left;
            this.marginRight = right;
            this.marginBottom = bottom;
        }

        @Override
        public RectF getBounds() {
            return bounds;
        }

        /**
         * @param toEnlarge
         *            - rect which will be enlarged so that after calling this
         *            method it will contain both rect
         * @param other
         *            - other rect
         */
        public static void enlargeToContain(RectF toEnlarge, RectF other) {
            // Moves each edge outward on its own and never shrinks; when toEnlarge is a valid
            // rect, the result is the union of both.
            if (other.left < toEnlarge.left) {
                toEnlarge.left = other.left;
            }
            if (other.top < toEnlarge.top) {
                toEnlarge.top = other.top;
            }
            if (other.right > toEnlarge.right) {
                toEnlarge.right = other.right;
            }
            if (other.bottom > toEnlarge.bottom) {
                toEnlarge.bottom = other.bottom;
            }

        }

        /**
         * Subclasses must set width and height here; the layouters read them without measuring
         * again.
         */
        @Override
        abstract public void measure(LayoutContext layoutCtx);

        @Override
        public abstract void draw(Canvas c);

    }

    /**
     * Environment for measuring and layouting: unit conversion, Android
     * context and the available canvas area.
     */
    public interface LayoutContext {
        /**
         * Used with Unit.POINT to Unit.PIXEL for line spacing.
         */
        float convert(float value, Unit from, Unit to);

        /**
         * Passed to RenderStyle.parse when styles are built.
         */
        Context getAndroidContext();

        /**
         * BlockElement.measure copies this rect before adjusting it.
         */
        RectF getCanvasRect();
    }

    /**
     * Handles lists of nested blocks.
     */
    public static class BlockElementLayouter {
        public void measure(LayoutContext layoutCtx, List<BlockElement> elems) {
            int s = elems.size();
            for (int i = 0; i < s; i++) {
                BlockElement elem = elems.get(i);
                elem.measure(layoutCtx);
            }
        }


        /**
         * Method which, when getting a {@link RectF}, layouts the containing
         * elements on the best position, so that every element fits inside the
         * given boundary
         * 
         * @param rect
         *            - boundary to fit (layout) child elements in
         */
        public void layout(List<BlockElement> elems, RectF rect) {
            // Works on a copy so rect is left as it was; each child gets the rect moved down by
            // the earlier children's heights plus margins, so children 40 and 30 high without
            // margins start at rect.top and rect.top + 40.
            RectF currentRect = new RectF(rect);
            int s = elems.size();
            for (int i = 0; i < s; i++) {
                BlockElement elem = elems.get(i);
                elem.layout(currentRect);
                currentRect.offset(0, elem.getHeight() + elem.getMarginTop()
                    + elem.getMarginBottom());
            }
        }
    }

    /**
     * Flows words into lines inside a rectangle; every alignment builds lines greedily, sets x
     * positions per line and then runs one shared vertical pass.
     */
    public static class InlineElementLayouter {
        /**
         * Horizontal alignment, chosen per block from RenderStyle.getAlignment().
         */
        public static enum Mode {
            LEFT, RIGHT, CENTER, JUSTIFY
        }


        public void measure(LayoutContext layoutCtx, List<InlineElement> elems) {
            int s = elems.size();
            for (int i = 0; i < s; i++) {
                InlineElement elem = elems.get(i);
                elem.measure(layoutCtx);
            }
        }


        /**
         * Method which, when getting a {@link RectF}, layouts the containing
         * elements on the best position, so that every element fits inside the
         * given boundary and depending on a given {@link Mode}
         * 
         * @param rect
         *            - boundary to fit (layout) child elements in (as a whole
         *            not individually)
         */
        public void layout(List<InlineElement> elems, RectF rect, Mode mode) {
            // Clears hidden flags from an earlier pass first; otherwise a space hidden at a line
            // end under an old width would stay hidden after it moves mid-line.
            resetLines(elems);
            switch (mode) {
                case LEFT:
                    alignLeft(elems, rect);
                    break;
                case RIGHT:
                    alignRight(elems, rect);

                    break;
                case JUSTIFY:
                    alignJustify(elems, rect);
                    break;
                case CENTER:
                    alignCenter(elems, rect);
                    break;
                default:
                    alignLeft(elems, rect);
                    break;
            }
        }

        /**
         * Greedy line breaking: an element joins the current line while its margin-box still ends
         * at or before rect.right, otherwise it starts a new line. With rect.left 0, rect.right
         * 100 and widths 40, 10, 60 the lines are [40, 10] and [60]. An element wider than the
         * rect is never split and ends up alone on its line; the last line is always added, even
         * when empty.
         */
        private ArrayList<ArrayList<InlineElement>> createLines(List<InlineElement> elems,
                                                                RectF rect) {
            int s = elems.size();

            float r = rect.right;

            float lastElemRight = rect.left;

            ArrayList<ArrayList<InlineElement>> lines = new ArrayList<ArrayList<InlineElement>>();

            ArrayList<InlineElement> currentLine = new ArrayList<InlineElement>();
            for (int i = 0; i < s; i++) {
                InlineElement elem = elems.get(i);

                float totalElemWidth = elem.getMarginLeft() + elem.getWidth() + elem.getMarginRight();

                if (lastElemRight + totalElemWidth <= r) {
                    // fits in this line
                    lastElemRight += totalElemWidth;
                    currentLine.add(elem);
                } else {
                    // does not fit in this line
                    lines.add(currentLine);
                    currentLine = new ArrayList<InlineElement>();
                    currentLine.add(elem);
                    lastElemRight = rect.left + totalElemWidth;

                }
            }
            lines.add(currentLine);
            return lines;
        }

        /**
         * method which posts all insane stuff on textLines, like whitespaces at
         * line-ends etc.
         * 
         * @param lines
         */
        private void postTextLines(ArrayList<ArrayList<InlineElement>> lines) {
            for (int lineNr = 0; lineNr < lines.size(); lineNr++) {
                ArrayList<InlineElement> line = lines.get(lineNr);

                final int s1 = line.size() - 1;
                for (int elemNr = 0; elemNr < line.size(); elemNr++) {
                    InlineElement elem = line.get(elemNr);

                    // hide last whitespace
                    if (elemNr == s1 && elem.getType() == 1) {
                        // Type 1 makes this cast valid; blocks and plain fragments are never
                        // hidden.
                        InlineElementWord word = (InlineElementWord)elem;
                        if (word.isWhiteSpace()) {
                            word.setVisible(false);
                        }
                    }

                }
            }
        }

        /**
         * Resets parameter of elements taking part in the layouting
         * 
         * @param elems
         */
        private void resetLines(List<InlineElement> elems) {
            // Makes every element visible again before line breaking.
            for (int i = 0, s = elems.size(); i < s; i++) {
                elems.get(i).setVisible(true);
            }
        }

        /**
         * calculates vertical-alignment of a given text
         * 
         * @param lines
         * @param rect
         */
        private void alignTopToBottom(ArrayList<ArrayList<InlineElement>> lines, RectF rect) {
            // Running top of the current line; lines stack down from rect.top, and each is as tall
            // as its tallest margin-box.
            float lastElemBottom = rect.top;
            /* vertikales alignment */
            for (int lineNr = 0; lineNr < lines.size(); lineNr++) {
                ArrayList<InlineElement> line = lines.get(lineNr);

                float maxHeight = 0;
                int elemNr;
                for (elemNr = 0; elemNr < line.size(); elemNr++) {
                    InlineElement elem = line.get(elemNr);
                    float totalElemHeight = elem.getMarginTop() + elem.getHeight()
                        + elem.getMarginBottom();
                    if (maxHeight < totalElemHeight) {
                        maxHeight = totalElemHeight;
                    }
                }
                for (elemNr = 0; elemNr < line.size(); elemNr++) {
                    InlineElement elem = line.get(elemNr);

                    float totalElemHeight = elem.getMarginTop() + elem.getHeight()
                        + elem.getMarginBottom();

                    // Pushes shorter elements down so their bottom margin edges meet the line
                    // bottom: in a 30-high line, an element with top margin 4 and total 24 gets
                    // offset 6, so its top is lineTop + 10.
                    float offset = maxHeight - totalElemHeight;
                    elem.setOriginY(lastElemBottom + offset + elem.getMarginTop());
                }
                // The next line starts below this one; nothing here limits the total height to
                // rect.bottom.
                lastElemBottom += maxHeight;
            }
        }

        /**
         * hori-Align left to right. mainly tokens will be appended directly
         * next to another, depending to the fontsize maybe some tokens have not
         * the same height. vertical alignment will be done after calculation of
         * left-alignment
         * 
         * @param elems
         * @param rect
         */
        private void alignLeft(List<InlineElement> elems, RectF rect) {
            // initialisations for alignment
            ArrayList<ArrayList<InlineElement>> lines = createLines(elems, rect);

            /* horizontales alignment */
            for (int lineNr = 0; lineNr < lines.size(); lineNr++) {
                // Each line restarts at rect.left and packs elements by their margin-boxes; unlike
                // the other modes, no elements are hidden here.
                float lastElemRight = rect.left;
                ArrayList<InlineElement> line = lines.get(lineNr);
                for (int elemNr = 0; elemNr < line.size(); elemNr++) {
                    InlineElement elem = line.get(elemNr);

                    // The origin is the left edge after the element's own left margin;
                    // lastElemRight 40 with margin 0 puts the element at 40, then advances by its
                    // full margin-box.
                    elem.setOriginX(elem.getMarginLeft() + lastElemRight);
                    lastElemRight += (elem.getMarginLeft() + elem.getWidth() + elem.getMarginRight());
                }
            }
            alignTopToBottom(lines, rect);

        }

        /**
         * hori-Align right to left. mainly tokens will be appended directly
         * next to another, depending to the fontsize maybe some tokens have not
         * the same height. vertical alignment will be done after calculation of
         * right-alignment
         * 
         * @param elems
         * @param rect
         */
        private void alignRight(List<InlineElement> elems, RectF rect) {
            ArrayList<ArrayList<InlineElement>> lines = createLines(elems, rect);
            // Hides trailing spaces first so the last visible word sits flush against rect.right.
            postTextLines(lines);

            /* horizontales alignment */
            for (int lineNr = 0; lineNr < lines.size(); lineNr++) {
                float lastElemLeft = rect.right;
                ArrayList<InlineElement> line = lines.get(lineNr);
                // Walks each line backwards from rect.right: with right 300 and widths 50 and then
                // 30 (last element first), the origins are 250 and 220. Hidden elements are
                // skipped and take no space.
                for (int elemNr = line.size() - 1; elemNr >= 0; elemNr--) {
                    InlineElement elem = line.get(elemNr);

                    if (elem.isVisible()) {
                        elem.setOriginX(lastElemLeft - elem.getMarginRight() - elem.getWidth());
                        lastElemLeft -= (elem.getMarginLeft() + elem.getWidth() + elem
                            .getMarginRight());
                    }
                }
            }
            // vertikales alignment
            alignTopToBottom(lines, rect);
        }

        /**
         * hori-Align justified. tokens are placed from left to right and the
         * remaining space of each line is distributed evenly between the
         * visible tokens. vertical alignment will be done after calculation of
         * the horizontal alignment
         * 
         * @param elems
         * @param rect
         */
        private void alignJustify(List<InlineElement> elems, RectF rect) {
            // Spreads each line across the full width: the space left over after the visible
            // margin-boxes is shared equally among the breaks between visible elements. Every line
            // is stretched, including the last.
            final float w = rect.width();
            ArrayList<ArrayList<InlineElement>> lines = createLines(elems, rect);
            postTextLines(lines);
            /* horizontales alignment */
            for (int lineNr = 0; lineNr < lines.size(); lineNr++) {
                ArrayList<InlineElement> line = lines.get(lineNr);

                float totalNeededElemsWidth = 0;
                int invisibleCount = 0, elemNr;
                for (elemNr = 0; elemNr < line.size(); elemNr++) {
                    InlineElement elem = line.get(elemNr);
                    if (!elem.isVisible()) {
                        invisibleCount++;
                        continue;
                    }
                    totalNeededElemsWidth += (elem.getMarginLeft() + elem.getWidth() + elem
                        .getMarginRight());
                }
                float totalAvailableSpace = w - totalNeededElemsWidth;

                // Breaks are counted between visible elements, and space words count as elements,
                // so the gaps widen on both sides of each space. For example, width 200, visible
                // content 170 and four elements with one hidden give 2 breaks of 15 each.
                float spaces = line.size() - 1 - invisibleCount;
                float spacePerBreak = 0;
                // A line with a single visible element gets no extra space and stays left-aligned.
                if (spaces > 0) {
                    spacePerBreak = totalAvailableSpace / spaces;
                }

                float lastElemRight = rect.left;
                for (elemNr = 0; elemNr < line.size(); elemNr++) {
                    InlineElement elem = line.get(elemNr);

                    if (elem.isVisible()) {
                        elem.setOriginX(elem.getMarginLeft() + lastElemRight);
                        lastElemRight += (elem.getMarginLeft() + elem.getWidth() + elem
                            .getMarginRight() + spacePerBreak);
                    }
                }
            }
            alignTopToBottom(lines, rect);
        }

        /**
         * hori-Align in center to left and right. mainly tokens will be
         * appended directly next to another, depending to the fontsize maybe
         * some tokens have not the same height. vertical alignment will be done
         * after calculation of centered-horizontal-alignment
         * 
         * @param elems
         * @param rect
         */
        private void alignCenter(List<InlineElement> elems, RectF rect) {
            // Centers each line's visible margin-boxes: width 200 with 120 of content starts at
            // rect.left + 40. A single element wider than the rect gets a negative offset and
            // overflows both sides equally.
            final float w = rect.width();
            ArrayList<ArrayList<InlineElement>> lines = createLines(elems, rect);
            postTextLines(lines);
            /* horizontales alignment */
            for (int lineNr = 0; lineNr < lines.size(); lineNr++) {
                ArrayList<InlineElement> line = lines.get(lineNr);

                float totalNeededElemsWidth = 0;
                int elemNr;
                for (elemNr = 0; elemNr < line.size(); elemNr++) {
                    InlineElement elem = line.get(elemNr);
                    if (!elem.isVisible()) {
                        continue;
                    }
                    totalNeededElemsWidth += (elem.getMarginLeft() + elem.getWidth() + elem
                        .getMarginRight());
                }
                float totalAvailableSpace = w - totalNeededElemsWidth;

                float lastElemRight = rect.left + totalAvailableSpace / 2;
                for (elemNr = 0; elemNr < line.size(); elemNr++) {
                    InlineElement elem = line.get(elemNr);

                    if (elem.isVisible()) {
                        elem.setOriginX(elem.getMarginLeft() + lastElemRight);
                        lastElemRight += (elem.getMarginLeft() + elem.getWidth() + elem
                            .getMarginRight());
                    }
                }
            }
            alignTopToBottom(lines, rect);
        }


    }


}
