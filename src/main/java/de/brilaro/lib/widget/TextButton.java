/*
 * A TextView used as a button whose text color follows its enabled and pressed state, and which
 * can draw a bitmap centered behind the text. setOverlayImage supplies the image and its size,
 * onLayout centers the destination rectangle in the view, and onDraw picks the color and draws the
 * image before the text. fadeIn and fadeOut reuse two preloaded alpha animations.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.widget.helper.ComponentTooltipInfo;
import de.brilaro.lib.widget.interfaces.IViewFadeable;

public class TextButton extends TextView implements IViewFadeable, de.brilaro.lib.widget.interfaces.TooltipInfo
{
	/**
	 * IViewFadeable implementation.
	 */
	private static final int   DEFAULT_FADING_TIME = 250;
	/**
	 * Both fading animations use fill-after, so the button keeps the final alpha after the
	 * animation ends; after fadeOut it stays fully transparent until fadeIn runs.
	 */
	private AlphaAnimation m_animFadingIn;
	private AlphaAnimation m_animFadingOut;

	/**
	 * button color stuff.
	 */
	public final static int DEFAULT_PRESSED_COLOR  = 0xffffffff;
	/**
	 * The pressed and enabled defaults are both white, so pressing shows no color change until
	 * setColorPressed sets a different color.
	 */
	public final static int DEFAULT_ENABLED_COLOR  = 0xffffffff;
	public final static int DEFAULT_DISABLED_COLOR = 0xff777777;
	/**
	 * ComponentTooltipInfo
	 */
	private ComponentTooltipInfo m_tooltipInfo;

	private final String DEFAULT_TEXT = "TextPanel";

	public final static int DEFAULT_TEXTSIZE_DIP = 16;

	// values of paint
	private int m_colorPressed  = DEFAULT_PRESSED_COLOR;
	private int m_colorEnabled  = DEFAULT_ENABLED_COLOR;
	private int m_colorDisabled = DEFAULT_DISABLED_COLOR;
	private Rect mOverlaySrcRct = new Rect();
	private Rect mOverlayDstRct = new Rect();
	private Paint   mPaint;

	private ManagedBitmap   mOverlayImg;
	private int         mOverlayWidth;
	private int         mOverlayHeight;
	
	public TextButton( Context context )
	{
		super( context );
		
		// initialize a basic text
		setText( DEFAULT_TEXT );
		// setTextSize(float) reads the value in scaled pixels (sp).
		setTextSize( DEFAULT_TEXTSIZE_DIP );
		setTextColor( 0xffffffff );
		
		// preload animations for the IViewFadeable interface.
		m_animFadingIn = new AlphaAnimation( 0, 1 );
		m_animFadingIn.setDuration( DEFAULT_FADING_TIME );
		m_animFadingIn.setFillAfter( true );
		
		m_animFadingOut = new AlphaAnimation( 1, 0 );
		m_animFadingOut.setDuration( DEFAULT_FADING_TIME );
		m_animFadingOut.setFillAfter( true );
		
		mPaint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
	}

	/**
	 * The source rectangle covers the whole bitmap, which is scaled to width by height. Only
	 * onLayout recomputes the destination rectangle, so a call after the last layout keeps the
	 * previous placement until the view is laid out again.
	 */
	public void setOverlayImage( int resourceID, int width, int height )
	{
		mOverlayImg = WDYBitmapFactory.getBitmapFactory().decodeResource( getResources(), resourceID, "TextButton.mOverlayImg" );
		mOverlaySrcRct.set( 0, 0, mOverlayImg.getWidth(), mOverlayImg.getHeight() );

		mOverlayHeight = height;
		mOverlayWidth = width;
	}

	public void setColorPressed( int color )
	{
		m_colorPressed = color;
	}

	public void setColorEnabled( int color )
	{
		m_colorEnabled = color;
	}

	public void setColorDisabled( int color )
	{
		m_colorDisabled = color;
	}

	@Override
	public void setText( CharSequence text, BufferType type )
	{
		super.setText( text, type );
	}
	
	@Override
	public ComponentTooltipInfo getTooltipInfo()
	{
		return m_tooltipInfo;
	}

	@Override
	public void setTooltipInfo( ComponentTooltipInfo holder ) 
	{
		m_tooltipInfo = holder;
	}

	public void fadeOut()
	{
		// reset rewinds the reused animation, so a repeated fade starts from the beginning.
		m_animFadingOut.reset();
		startAnimation( m_animFadingOut );
	}
	
	public void fadeIn()
	{
		m_animFadingIn.reset();
		startAnimation( m_animFadingIn );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
	}
	
	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		super.onLayout( changed, left, top, right, bottom );
		
		int vw = this.getWidth();
		int vh = this.getHeight();
		
		// Centers the overlay. Example: a 100 by 40 view and a 24 by 24 overlay give x 38, y 8 and
		// the rectangle 38,8 to 62,32. Before setOverlayImage the sizes are 0, which gives an
		// empty rectangle at the center.
		int x = vw/2 - mOverlayWidth/2;
		int y = vh/2 - mOverlayHeight/2;
		
		mOverlayDstRct.set( x, y, mOverlayWidth + x, mOverlayHeight + y );
	}
	
	@Override
	protected void onDraw( Canvas canvas ) 
	{
		// A disabled button uses the disabled color even while pressed.
		int drawColor = !isEnabled() ? m_colorDisabled : ( isPressed() ? m_colorPressed : m_colorEnabled );
		setTextColor( drawColor );

		if ( mOverlayImg != null )
		{
			Bitmap b = mOverlayImg.getBitmap();

			// Drawn before super.onDraw so the text is painted over the image.
			canvas.drawBitmap( b, mOverlaySrcRct, mOverlayDstRct, mPaint );
		}

		super.onDraw( canvas );
	}
}
