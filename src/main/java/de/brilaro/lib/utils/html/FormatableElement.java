package de.brilaro.lib.utils.html;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A laid-out element with size, margins, origin and a draw step; measure must run before bounds
 * are meaningful.
 */
public interface FormatableElement {
    /**
     * generic inline element, can either be just inline text or an inline whitespace 
     */
    public static final int INLINE_ELEMENT_TEXT=0;
    /**
     * well, implies that its a singular word.
     */
    public static final int INLINE_ELEMENT_WORD=1;
    /**
     * does not necessarily imply that its a block element in the sense of web terminology, its just a sequence of block elements with margins enabled
     */
    public static final int BLOCK_ELEMENT=2;
    
    public RenderStyle getRenderStyle();

    public float getWidth();

    public float getHeight();
    
    public void setWidth(float v);
    
    public void setHeight(float v);
    
    public float getMarginLeft();
    public float getMarginTop();
    public float getMarginRight();
    public float getMarginBottom();
    
    public void setMargins(float left, float top, float right, float bottom);
    
    public void measure(BlockElement.LayoutContext cx);
    
    public RectF getBounds();
    
    public void setOriginX(float v);
    public void setOriginY(float v);
    
    public void draw(Canvas c);
    
    /**
     * Returns one of the INLINE_ELEMENT_TEXT, INLINE_ELEMENT_WORD or BLOCK_ELEMENT constants.
     */
    public int getType();
}
