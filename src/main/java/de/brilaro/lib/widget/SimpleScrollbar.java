package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import de.brilaro.lib.view.animation.AlphaAnimation;
import de.brilaro.lib.widget.interfaces.IScrollBar;

/**
 * Vertical scrollbar drawn by its parent view: a white stroked rounded rect over a black filled
 * one, pinned to the right edge inside the scroll padding. It fades between alpha 160 while
 * scrolling and 40 at rest.
 */
public class SimpleScrollbar implements IScrollBar
{
    /**
     * the width of the scrollbar in pixel.
     */
    private final int    WIDTH;

    /**
     * the width of the scrollbar-border in pixel.
     */
    private final int    BORDERWIDTH;

    /**
     * the minimal height of the scrollbar in pixel.
     */
    private final int    MIN_HEIGHT;

    /**
     * helper value for the radius of the scrollbars edges.
     */
    private final int    RADIUS;

    /**
     * the absolute minimal height in pixels.
     */
    private final int    ABSOLUTE_MINHEIGHT;
    private View         mParent;

    private int          mParentWidth;
    private int          mParentHeight;

    /**
     * values for the scrollbars border and background colors.
     */
    private final static int COLOR_INNER             = 0xff000000;
    private final static int COLOR_OUTER             = 0xffffffff;

    /**
     * rectangles to draw the scrollbar and it's background.
     */
    private RectF            mRectOuter = new RectF();
    private RectF            mRectInner = new RectF();

    /**
     * dirtyrect
     */
    private Rect             m_rTemp = new Rect();

    /**
     * paint tools.
     */
    private Paint       mPaintInner;
    private Paint       mPaintOuter;

    /**
     * values and vars for the handling of the scrollingprocess.
     */
    private float       mScrollOffset;

    private int         mTotalItems;
    private int         mScrollbarHeight;
    private int         mMarginTop;
    private int         mMarginRight;
    private int         mMarginBottom;

    /**
     * values and vars for the handling of the alphaanim.
     */
    private final static long ALPHA_FADE_IN_DURATION   = 150L;
    private final static long ALPHA_FADE_OUT_DURATION  = 400L;
    private final static long ALPHA_AWAKE_TIME         = 1000L;
    private final static int  ALPHA_AWAKE              = 160;
    private final static int  ALPHA_SLEEP              = 40;
    private int         mAlpha;
    private AlphaAnimation  mAnimation;
    private Transformation  mTransformation;

    /**
     * states
     */
    private boolean     m_isAwake = false;

    /**
     * scrollspace
     */
    private int         m_scrollSpace = 1;

    public SimpleScrollbar( Context context, View parent )
    {
        mParent = parent;

        WIDTH = ViewHelper.dipToPix( context, 6.0f );
        BORDERWIDTH = ViewHelper.dipToPix( context, 1.0f );
        MIN_HEIGHT = ViewHelper.dipToPix( context, 30.0f );

        // Corner radius of half the width makes the short ends fully round; the absolute minimum
        // height equals the width, so at its smallest the bar is a circle.
        RADIUS = WIDTH / 2;
        ABSOLUTE_MINHEIGHT = WIDTH;

        mPaintInner = new Paint( Paint.ANTI_ALIAS_FLAG );
        mPaintInner.setColor( COLOR_INNER );

        mPaintOuter = new Paint( Paint.ANTI_ALIAS_FLAG );
        mPaintOuter.setColor( COLOR_OUTER );
        mPaintOuter.setStrokeWidth( BORDERWIDTH );
        mPaintOuter.setStyle( Paint.Style.STROKE );
        setAlpha( ALPHA_AWAKE );

        mAnimation = new AlphaAnimation( ALPHA_AWAKE, ALPHA_SLEEP );
        mAnimation.setDuration( ALPHA_FADE_OUT_DURATION );
        mTransformation = new Transformation();
    }

    @Override
    public boolean draw( Canvas canvas )
    {
        // A true result asks the caller to draw again, which keeps the fade running until the
        // animation has ended.
        boolean needToRedraw = false;

        if ( ! mAnimation.hasEnded() )
        {
            mAnimation.getTransformation( AnimationUtils.currentAnimationTimeMillis(), mTransformation );
            setAlpha( (int) mTransformation.getAlpha() );
            needToRedraw = true;
        }

        canvas.drawRoundRect( mRectOuter, RADIUS, RADIUS, mPaintOuter );
        canvas.drawRoundRect( mRectInner, RADIUS, RADIUS, mPaintInner );

        return needToRedraw;
    }

    /**
     * Recomputes both rectangles from parent size, margins, offset and scroll space. It runs on
     * size, padding and offset changes, but not on setScrollSpace or setScrollRange, so those take
     * effect at the next of the other calls.
     */
    private void update()
    {
        // if we have no items, we don't have to do calculations.
        if ( mTotalItems == 0 )
        {
            return;
        }

        // The track is the parent height minus the top and bottom margins.
        int entireHeight = mParentHeight - mMarginBottom - mMarginTop;

        // calculate the height multiplier of the scrollbar and apply it,
        // if it reaches a value smaller than 0 or bigger one take 1.0.
        float heightMultiplier = (float) entireHeight / (mParentHeight + m_scrollSpace);
        if ( heightMultiplier < 0 || heightMultiplier > 1 )
        {
            heightMultiplier = 1.0f;
        }

        mScrollbarHeight = (int) ( entireHeight * heightMultiplier );
        // MIN_HEIGHT is applied after the multiplier, so a long list never gives a bar under 30
        // dip.
        mScrollbarHeight = Math.max( MIN_HEIGHT, mScrollbarHeight );

        // we reduced the height of the whole section which the scrollbar can
        // run.
        // update our scrolloffset.
        int freeScrollSpace = mParentHeight - mMarginBottom - mMarginTop - mScrollbarHeight;
        int scrolledPart = (int) ( mScrollOffset * freeScrollSpace ) + mMarginTop;

        mRectOuter.set(
                mParentWidth - WIDTH - mMarginRight,
                scrolledPart,
                mParentWidth - mMarginRight,
                mScrollbarHeight + scrolledPart );

        // check for collision and fix.
        mRectOuter.top = Math.max( mRectOuter.top, mMarginTop );
        mRectOuter.bottom = Math.min( mRectOuter.bottom, mParentHeight - mMarginBottom );
        // absolute minimal scrollbar height if slider is on the top
        if ( mRectOuter.top < mParentHeight / 2 )
        {
            if ( ( mRectOuter.top + ABSOLUTE_MINHEIGHT ) > mRectOuter.bottom )
            {
                mRectOuter.bottom = mRectOuter.top + ABSOLUTE_MINHEIGHT;
            }
        }
        // absolute minimal scrollbar height if slider is on the bottom
        else
        {
            if ( ( mRectOuter.bottom - ABSOLUTE_MINHEIGHT ) < mRectOuter.top )
            {
                mRectOuter.top = mRectOuter.bottom - ABSOLUTE_MINHEIGHT;
            }
        }

        // The inner fill is inset by half the border width, because a stroke is centered on the
        // rectangle edge.
        mRectInner.set( mRectOuter );
        mRectInner.left += BORDERWIDTH / 2.0f;
        mRectInner.top += BORDERWIDTH / 2.0f;
        mRectInner.right -= BORDERWIDTH / 2.0f;
        mRectInner.bottom -= BORDERWIDTH / 2.0f;
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public boolean isFastScrollerVisible()
    {
        return false;
    }

    @Override
    public void setItemDescription( String itemDescription )
    {
        // not implemented here.
    }

    @Override
    public void setParentSize( int w, int h, int oldw, int oldh )
    {
        mParentWidth = w;
        mParentHeight = h;

        update();
    }

    @Override
    public void setScrollPadding( int left, int top, int right, int bottom )
    {
        mMarginTop = top;
        mMarginRight = right;
        mMarginBottom = bottom;

        // A zero right padding is replaced by the corner radius, so the bar never touches the
        // edge.
        if ( mMarginRight == 0 )
            mMarginRight = RADIUS;

        update();
    }

    @Override
    public void setScrollSpace( int space )
    {
        // Only stored; the bar uses it at the next update.
        m_scrollSpace = space;
    }

    @Override
    public void awakeFastScroller()
    {
        // not implemented here.
    }

    @Override
    public void setScrollRange( int itemsCount )
    {
        mTotalItems = itemsCount;
    }

    @Override
    public void setScrollOffset( float scrollOffset )
    {
        mScrollOffset = scrollOffset;

        update();
    }

    /**
     * Both paints always share one alpha.
     */
    public void setAlpha( int alpha )
    {
        mAlpha = alpha;

        mPaintInner.setAlpha( mAlpha );
        mPaintOuter.setAlpha( mAlpha );
    }

    @Override
    public void awake()
    {
        // The guard makes repeated awake calls cheap and keeps a running fade-in from restarting.
        // A pending fade-out is cancelled before the fade-in.
        if ( !m_isAwake )
        {
            m_isAwake = true;

            mParent.removeCallbacks( mStartFadeOut );
            // Fades in from the last drawn alpha, so an interrupted fade-out has no jump.
            mAnimation.set( mTransformation.getAlpha(), ALPHA_AWAKE );
            mAnimation.setDuration( ALPHA_FADE_IN_DURATION );
            mAnimation.start();
        }
    }

    @Override
    public void sleep()
    {
        if ( m_isAwake )
        {
            m_isAwake = false;

            mParent.removeCallbacks( mStartFadeOut );
            // The bar stays bright for one second after scrolling stops; a newer sleep call
            // replaces the pending fade-out.
            mParent.postDelayed( mStartFadeOut, ALPHA_AWAKE_TIME );
        }
    }

    private Runnable mStartFadeOut = new Runnable()
    {
        @Override
        public void run()
        {
            mAnimation.set( ALPHA_AWAKE, ALPHA_SLEEP );
            mAnimation.setDuration( ALPHA_FADE_OUT_DURATION );
            mAnimation.start();

            // redraw the parent so the fade-out animation gets drawn.
            mParent.invalidate();
        }
    };

    @Override
    public Rect getHitRect() {
        return null;
    }

    /**
     * Reuses one Rect, so callers must copy it before the next call. The float edges are truncated
     * to ints.
     */
    @Override
    public Rect getDirtyRect() {
		m_rTemp.set( (int)mRectOuter.left, (int)mRectOuter.top, (int)mRectOuter.right, (int)mRectOuter.bottom );
	    return m_rTemp;
    }

}
