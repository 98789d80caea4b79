/*
 * A fixed-size view that shows a centred, semi-transparent placeholder bitmap while an image
 * loads, a centred error bitmap if loading fails, and otherwise the loaded bitmap cropped to the
 * padded area's aspect ratio. The image arrives either directly through setBitmap(Bitmap) or
 * through a ListenableFuture, whose callback stores the result, switches the mode and requests a
 * redraw. mMode, mBitmapCurrent and the mSrc/mDst rectangles are shared between the setters, the
 * callback, onDraw and drawDnD. For drag and drop the view can hand over its bitmap and hide it
 * while dragging, and detaching it cancels any pending future.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

public class ViewImageFixedSize extends View implements DnDAbleView,
		IViewImageLazy
{
	/**
	 * Display state read by onDraw: loading shows the placeholder, OK shows mBitmapCurrent, and
	 * error shows the error bitmap.
	 */
	protected final static int	MODE_BITMAP_LOADING	= 0;
	protected final static int	MODE_BITMAP_OK		= 1;
	protected final static int	MODE_BITMAP_ERROR	= 2;

	private int					mMode				= MODE_BITMAP_LOADING;
	private final int			mFixedWidth;
	private final int			mFixedHeight;
	private final Bitmap		mBitmapLoading;
	private final Bitmap		mBitmapError;
	protected Paint				mPaintLoading;
	protected int				mBitmapLoadingX;
	protected int				mBitmapLoadingY;
	protected int				mBitmapErrorX;
	protected int				mBitmapErrorY;

	/**
	 * mSrc is the part of the bitmap to draw, and mDst is the padded view area it is scaled into;
	 * recalcRects keeps the two in the same aspect ratio.
	 */
	protected Rect				mSrc				= new Rect();
	protected Rect				mDst				= new Rect();

	private Bitmap				mBitmapCurrent;

	private boolean				mShowDragging;

	public ViewImageFixedSize(Context context, int fixedwidth,
			int fixedheight, Bitmap bitmapLoading, Bitmap bitmapError)
	{
		super(context);
		setWillNotDraw(false);
		mFixedWidth = fixedwidth;
		mFixedHeight = fixedheight;

		mBitmapLoading = bitmapLoading;
		mBitmapError = bitmapError;

		mPaintLoading = new Paint();
		mPaintLoading.setAlpha(170);

		// Centres each bitmap with integer halves; for example, a width of 100 and a 30-pixel
		// bitmap give x = 50 - 15 = 35.
		mBitmapLoadingX = mFixedWidth / 2 - bitmapLoading.getWidth() / 2;
		mBitmapLoadingY = mFixedHeight / 2 - bitmapLoading.getHeight() / 2;
		mBitmapErrorX = mFixedWidth / 2 - bitmapError.getWidth() / 2;
		mBitmapErrorY = mFixedHeight / 2 - bitmapError.getHeight() / 2;

		// Uses the padding known at construction; recalcRects sets this again whenever a bitmap
		// arrives.
		mDst.set(getPaddingLeft(), getPaddingTop(), fixedwidth
				- getPaddingRight(), fixedheight - getPaddingBottom());

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Both placeholder bitmaps share the 170/255 alpha paint, so they appear faded.
		if(mMode == MODE_BITMAP_LOADING)
		{
			canvas.drawBitmap(mBitmapLoading, mBitmapLoadingX, mBitmapLoadingY,
					mPaintLoading);
		}
		else if(mMode == MODE_BITMAP_ERROR)
		{
			canvas.drawBitmap(mBitmapError, mBitmapErrorX, mBitmapErrorY,
					mPaintLoading);
		}
		else if(!mShowDragging && mBitmapCurrent != null)
		{
			super.onDraw(canvas);

			// Locks on the bitmap object itself; drawDnD does the same before drawing it.
			synchronized(mBitmapCurrent)
			{
				canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, null);
				postDrawBitmap(canvas);
			}
		}

	}

	/**
	 * Hook for subclasses, draws something on top of the current bitmap
	 * 
	 * @param canvas
	 */
	protected void postDrawBitmap(Canvas canvas)
	{

	}

	@Override
	public void setPressed(boolean pressed)
	{
		super.setPressed(pressed);
		invalidate();
	}

	/**
	 * Called whenever new bitmap data was set by keeping in mind of padding and
	 * fixedsize
	 */
	private void recalcRects()
	{
		// The source rectangle is anchored at the top-left corner and trimmed to the padded area's
		// aspect. For a 100x50 area and a 300x300 bitmap, aspect2 = 2 and aspect1 = 1, so the else
		// branch gives 300x150. For a 50x100 area, aspect2 = 0.5 and the first branch gives
		// 150x300.
		int mw = mFixedWidth - getPaddingLeft() - getPaddingRight();
		int mh = mFixedHeight - getPaddingTop() - getPaddingBottom();

		float aspect2 = mw / (float)mh;
		float aspect1 = mBitmapCurrent.getWidth()
				/ (float)mBitmapCurrent.getHeight();

		int w;
		int h;

		if(aspect2 < aspect1)
		{
			w = (int)(mBitmapCurrent.getWidth() * (aspect2 / aspect1));
			h = mBitmapCurrent.getHeight();

		}
		else
		{
			w = mBitmapCurrent.getWidth();
			h = (int)(mBitmapCurrent.getHeight() * (mh / (float)mw) * aspect1);

		}

		mSrc.set(0, 0, 0 + w, 0 + h);

		mDst.set(getPaddingLeft(), getPaddingTop(), mFixedWidth
				- getPaddingRight(), mFixedHeight - getPaddingBottom());
	}

	public void setBitmap(Bitmap bitmap)
	{
		// Cancels the pending load so that its later result cannot overwrite this bitmap;
		// cancel(false) does not interrupt it.
		if(mBitmapFuture != null)
		{
			mBitmapFuture.cancel(false);
		}
		mBitmapFuture = null;
		mMode = MODE_BITMAP_OK;
		mBitmapCurrent = bitmap;
		// A null bitmap still sets the OK mode, but onDraw then draws nothing and isDragable
		// returns false.
		if(mBitmapCurrent != null)
		{
			recalcRects();
		}
		invalidate();
	}

	@Override
	public void setBitmapSize(int width, int height)
	{
	}

	private ListenableFuture<Bitmap>	mBitmapFuture;

	@Override
	public synchronized void setBitmap(ListenableFuture<Bitmap> bitmap)
	{
		// Any earlier bitmap stays in mBitmapCurrent while loading, although the placeholder is
		// drawn instead.
		mMode = MODE_BITMAP_LOADING;
		if(mBitmapFuture != null)
		{
			// The cancelled future reports a CancellationException, which onFailure ignores, so
			// cancelling does not switch the view to the error state.
			mBitmapFuture.cancel(false);
		}

		mBitmapFuture = bitmap;
		mBitmapFuture.addCallback(mCallback);
		invalidate();
	}

	private FutureCallback<Bitmap>	mCallback	= new FutureCallback<Bitmap>()
												{
													@Override
													public void onFailure(
															Throwable t)
													{
														// Matches only the exact CancellationException
														// class, so a cancelled load leaves the mode
														// unchanged.
														if(t.getClass() == CancellationException.class)
															return;

														t.printStackTrace();

														mMode = MODE_BITMAP_ERROR;
														// invalidate may only be called on the UI thread, so
														// callbacks on other threads use postInvalidate
														// instead.
														if(Thread.currentThread() == Looper
																.getMainLooper()
																.getThread())
														{
															invalidate();
														}
														else
														{
															postInvalidate();
														}
													}

													@Override
													public void onSuccess(
															Bitmap result)
													{
														mBitmapCurrent = result;
														mMode = MODE_BITMAP_OK;
														// The rectangles must match the new bitmap before
														// the redraw is requested.
														recalcRects();

														if(Thread.currentThread() == Looper
																.getMainLooper()
																.getThread())
														{
															invalidate();
														}
														else
														{
															postInvalidate();
														}
													}
												};

	@Override
	public Bitmap getBitmapAndNullIt()
	{
		// The view stops drawing the bitmap once it is handed out; the mode stays OK.
		final Bitmap b = mBitmapCurrent;
		mBitmapCurrent = null;
		return b;
	}

	@Override
	public void setDraggingVisible(boolean b)
	{
		// Skips the invalidate when the state has not changed.
		if(b == mShowDragging)
			return;

		mShowDragging = b;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Ignores the parent's measure specs entirely.
		setMeasuredDimension(mFixedWidth, mFixedHeight);
	}

	@Override
	public void drawDnD(Canvas canvas)
	{
		if(getBackground() != null)
		{
			getBackground().draw(canvas);
		}

		// Checks isRecycled because the bitmap may already have been recycled after hand-over.
		if(mBitmapCurrent != null)
		{
			synchronized(mBitmapCurrent)
			{
				if(!mBitmapCurrent.isRecycled())
				{
					canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, null);
				}
			}
		}
	}

	@Override
	public int getDnDWidth()
	{
		// Background bounds take precedence over the bitmap's size, and 0 is returned when neither
		// exists.
		if(getBackground() != null)
		{
			return getBackground().getBounds().width();
		}
		if(mBitmapCurrent != null)
		{
			return mBitmapCurrent.getWidth();
		}
		return 0;
	}

	@Override
	public int getDnDHeight()
	{
		if(getBackground() != null)
		{
			return getBackground().getBounds().height();
		}
		if(mBitmapCurrent != null)
		{
			return mBitmapCurrent.getHeight();
		}
		return 0;
	}

	@Override
	public void setSelected(boolean selected)
	{
		if(selected == isSelected())
			return;

		super.setSelected(selected);
		invalidate();
	}

	protected final int getMode()
	{
		return mMode;
	}

	protected final Bitmap getBitmapLoading()
	{
		return mBitmapLoading;
	}

	protected final Bitmap getBitmapError()
	{
		return mBitmapError;
	}

	protected final boolean showDragging()
	{
		return mShowDragging;
	}

	protected final Bitmap getCurrentBitmap()
	{
		return mBitmapCurrent;
	}

	@Override
	public boolean isDragable()
	{
		// Also returns true in loading mode if an earlier bitmap is still held.
		if(mBitmapCurrent == null || mMode == MODE_BITMAP_ERROR)
			return false;

	
		return true;
	}

	public boolean isBitmapOk()
	{

		return mMode == MODE_BITMAP_OK;
	}

	@Override
	public boolean hasFinishedLoading()
	{
		return mMode != MODE_BITMAP_LOADING;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Only cancels the future; the reference and the loading mode are kept.
		stopLoading();
		super.onDetachedFromWindow();
	}

	@Override
	public void stopLoading()
	{
		if(mBitmapFuture != null)
		{
			mBitmapFuture.cancel(false);
		}
	}
	@Override
	public View getView() {
		
		return this;
	}
}
