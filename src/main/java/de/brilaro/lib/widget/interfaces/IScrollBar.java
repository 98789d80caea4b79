/*
 * Declares a scroll bar drawn onto a canvas: its owner passes measured and content sizes, scroll
 * offset, range, space and padding, then reads back hit and dirty rectangles.
 */
package de.brilaro.lib.widget.interfaces;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface IScrollBar {
	public abstract void awake ();
	public abstract void sleep();
	public abstract void setParentSize( int pMeasuredWidth, int pMeasuredHeight, int pContentWidth, int pContentHeight );
	public abstract void setScrollOffset (float f);
	public abstract Rect getHitRect ();
	public abstract boolean isVisible();
	public abstract void setItemDescription( String desc );
	public abstract boolean draw (Canvas canvas);
	public abstract void setScrollRange( int pRange );
	public abstract void setScrollSpace( int pSpace );
	public abstract void setScrollPadding( int horizontal, int vertical, int horizontal1, int vertical1 );
	public abstract Rect getDirtyRect ();
	/**
	 * The fast scroller has its own wake call and visibility query, separate from the ones for the
	 * bar.
	 */
	public abstract void awakeFastScroller ();
	public abstract boolean isFastScrollerVisible ();
}
