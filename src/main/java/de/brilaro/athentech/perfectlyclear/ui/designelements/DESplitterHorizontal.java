/*
 * A fixed-height horizontal divider view. onMeasure takes whatever width the parent offers and a
 * height of 4 pixels, and onDraw paints two hairlines across that width: a darker one at y=1 and a
 * lighter one at y=2.
 */
package de.brilaro.athentech.perfectlyclear.ui.designelements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DESplitterHorizontal extends View {

	private Paint mPTop;
	private Paint mPBot;
	
	public DESplitterHorizontal(Context context) {
		super(context);
		init();
	}
	
	public DESplitterHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DESplitterHorizontal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setWillNotDraw(false);
		
		mPTop = new Paint();
		mPTop.setColor(0xFF5A5A5A);
		// A stroke width of 0 draws a hairline, which is one pixel wide whatever the canvas scale.
		mPTop.setStrokeWidth(0);
		
		mPBot = new Paint();
		mPBot.setColor(0xFF929292);
		mPBot.setStrokeWidth(0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// The height is 4 raw pixels, not dp. The spec's mode is ignored, so an AT_MOST or
		// UNSPECIFIED width size is taken as it is.
		setMeasuredDimension(w, 4);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		
		canvas.drawLine(0, 1, w, 1, mPTop);
		canvas.drawLine(0, 2, w, 2, mPBot);
		
		super.onDraw(canvas);
	}
}
