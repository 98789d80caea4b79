package de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar standing upright, its maximum at the top: a horizontal SeekBar measured and drawn
 * turned by 90 degrees, so its padding and thumb offset run along the track. Values can also be
 * given as parts of the range, 0 to 1.
 */
public class VerticalSeekBar extends SeekBar
{
	public VerticalSeekBar(Context context)
	{
		super(context);
	}

	/**
	 * Sets the progress to the part p (0..1) of the range, rounded.
	 */
	public void setProgress(float p)
	{
		// For example, p 0.5 with max 255 gives Math.round(127.5) = 128.
		setProgress(Math.round(p * getMax()));
	}

	/**
	 * Moves the progress by the part delta of the range, kept inside the range.
	 */
	public void changeProgress(float delta)
	{
		// The delta is rounded to whole steps before it is added. With max 100, a delta of 0.004
		// rounds to 0 and moves nothing.
		setProgress(Math.max(0, Math.min(getMax(), getProgress() + Math.round(delta * getMax()))));
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		super.setProgress(progress);
		// the thumb is placed in onSizeChanged, which works in the turned frame
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Width and height are swapped so the horizontal base class lays out its track along this
		// view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The base measures with the specs swapped, and the result is swapped back, so it sees a
		// horizontal bar as long as this view is high.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c)
	{
		// The rotation runs the base's left-to-right track from bottom to top; the translate
		// brings it back into view.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return false;
		}
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// The turned base class keeps its track padding as left and right, so the track
				// runs along the height.
				int track = getHeight() - getPaddingLeft() - getPaddingRight();
				// This is the touch's distance above the bottom end of the track, so the top gives
				// 1. A zero or negative track gives 0.
				float part = track > 0 ? (getHeight() - getPaddingLeft() - event.getY()) / track : 0f;
				setProgress(Math.max(0f, Math.min(1f, part)));
				break;
			default:
				break;
		}
		// Every event is consumed while enabled, including the ones ignored above.
		return true;
	}
}
