/*
 * A FrameLayout that outlines its children with a 1dp anti-aliased rounded rectangle inset 12dp
 * from its edges, optionally broken along the top by a caption drawn into the gap. The setters
 * store a colour, size or caption and mark the paints stale; onDraw calls rebuild, which recreates
 * the paints and caption metrics only when they are marked stale. onLayout keeps the outline
 * rectangle matched to the view's size, and onMeasure caps the width at the value from
 * setMaxWidth. Padding of twice the inset keeps the children inside the outline.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.UIProperties;

public class ViewPanelBevel extends FrameLayout
{
	private Paint				mBevelPaint;
	private int					mBevelBorderPX; // Abstand vom Rand bis zum
												// Rand!
	private int					mCaptionColor;
	private Paint				mTextPaint;
	private String				mCaption;
	private int					mCaptionSize;
	private int					mFHeight;
	private int					mTextWidth;
	private RectF				mRect;
	private boolean				mNeedsRebuild	= true;
	private int					mBevelColor;
	private int					mMaxWidth	= Integer.MAX_VALUE;
	private int					mTextClip;

	public ViewPanelBevel(Context context)
	{
		super(context);
		mRect = new RectF();

		mBevelBorderPX = UIProperties.dipToPix(12);
		mTextClip = UIProperties.dipToPix(2);
		// Padding of two insets places the children an inset further in than the outline.
		setPadding(mBevelBorderPX * 2, mBevelBorderPX * 2, mBevelBorderPX * 2,
				mBevelBorderPX * 2);

		setWillNotDraw(false);
	}

	public int getBorderWidth()
	{
		return mBevelBorderPX;
	}

	private void rebuild()
	{
		if(!mNeedsRebuild)
			return;

		// Paints are recreated only after a setter has marked them stale.
		mBevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBevelPaint.setColor(mBevelColor);
		mBevelPaint.setStrokeWidth(UIProperties.dipToPix(1));
		mBevelPaint.setStyle(Paint.Style.STROKE);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(mCaptionColor);
		mTextPaint.setTextSize(mCaptionSize);

		if(mCaption != null)
		{
			Rect tb = new Rect();
			mTextPaint.getTextBounds(mCaption, 0, mCaption.length(), tb);

			// Places the baseline half the text height below the outline's top edge. With a 12px
			// inset, tb.top = -20 and tb.bottom = 4, h = 24 and the baseline is at 24, so the text
			// spans 4 to 28 across the line at 12.
			int h = Math.abs(tb.top) + Math.abs(tb.bottom);

			mFHeight = mBevelBorderPX + h / 2;
			mTextWidth = (int)mTextPaint.measureText(mCaption);
		}

		mNeedsRebuild = false;
	}

	public void setBevelColor(int argb)
	{
		mBevelColor = argb;
		mNeedsRebuild = true;
		invalidate();
	}

	public void setCaptionSize(int sp)
	{
		mCaptionSize = sp;
		mNeedsRebuild = true;
		invalidate();
	}

	public void setCaptionColor(int argb)
	{
		mCaptionColor = argb;
		mNeedsRebuild = true;
		invalidate();
	}

	public void setCaption(String text)
	{
		mCaption = text;
		mNeedsRebuild = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Measures a second time with the exact maximum width only when the first pass comes out
		// wider.
		if(getMeasuredWidth() > mMaxWidth)
		{
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(mMaxWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// The outline is inset by mBevelBorderPX on every side, in the view's own coordinates.
		mRect.set(mBevelBorderPX, mBevelBorderPX, right - left - mBevelBorderPX,
				bottom - top - mBevelBorderPX);

	}

	public void setMaxWidth(int w)
	{
		mMaxWidth = w;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		rebuild();

		if(mCaption == null)
		{
			canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX,
					mBevelPaint);
		}
		else
		{
			// The caption starts at the same x as the padded content.
			canvas.drawText(mCaption, mBevelBorderPX + mBevelBorderPX, mFHeight,
					mTextPaint);

			// The outline is drawn three times under different clips, leaving a gap in the top
			// edge from pixs2 - mTextClip to pixs2 + mTextWidth + 2 * mTextClip. With pixs2 = 48,
			// a clip of 4 and text 100 wide, the gap runs from 44 to 156.
			int pixs2 = mBevelBorderPX + mBevelBorderPX;
			int clipWidth;

			canvas.save(Canvas.CLIP_SAVE_FLAG);
			clipWidth = pixs2 - mTextClip;
			canvas.clipRect(0, 0, clipWidth, getHeight());
			canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX,
					mBevelPaint);
			canvas.restore();

			canvas.save(Canvas.CLIP_SAVE_FLAG);
			clipWidth = pixs2 + mTextWidth + mTextClip + mTextClip;
			canvas.clipRect(clipWidth, 0, getWidth(), getHeight());
			canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX,
					mBevelPaint);
			canvas.restore();

			// bottom edge below the caption span
			canvas.save(Canvas.CLIP_SAVE_FLAG);

			// This strip is pixs2 tall at the bottom, so within the caption span it shows only the
			// lower edge, and the top edge there stays open.
			canvas.clipRect(pixs2 - mTextClip, getHeight() - pixs2, pixs2
					+ mTextClip + mTextWidth + mTextClip, getHeight());
			canvas.drawRoundRect(mRect, mBevelBorderPX, mBevelBorderPX,
					mBevelPaint);

			canvas.restore();
		}
	}

}
