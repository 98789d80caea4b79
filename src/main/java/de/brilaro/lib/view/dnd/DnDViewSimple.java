/*
 * Floating view that draws a half-transparent snapshot of a DnD-able view. The snapshot is painted
 * into a square bitmap whose edge is the given maximum, while the measured size comes from the
 * DnD-able's reported width and height. A successful drop shrinks it away with an animation; other
 * animated state changes clear any animation.
 */
package de.brilaro.lib.view.dnd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import de.brilaro.lib.view.animation.ScaleAnimation;

/**
 * A simple dnd draw<br>
 * <br>
 * 
 */
public class DnDViewSimple extends DnDView {

	private Bitmap mCache;
	private int mWidth;
	private int mHeight;
	private Paint mPaint;
	private int mMaxWidthHeight;

	public DnDViewSimple(Context context, DnDAbleView dndAble, int maxWidthHeight) {
		super(context);

		mState = STATE_OVER_SOURCE;
		mMaxWidthHeight = maxWidthHeight;
		mPaint = new Paint();
		mPaint.setAlpha(128);
		setDnDAble(dndAble);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing continues while an unfinished animation runs, so the shrink stays visible after
		// DnDViewLayer sets the view to GONE.
		if (mCache != null
				&& (getVisibility() == View.VISIBLE || (getAnimation() != null && !getAnimation()
						.hasEnded()))) {
			canvas.drawBitmap(mCache, 0, 0, mPaint);
		}
	}

	@Override
	public void switchState(int newState, boolean directly) {
		if (directly) {
			mState = newState;
			setAnimation(null);
		} else {
			if (newState == STATE_END_SUCCESSFUL) {
				ScaleAnimation anim = new ScaleAnimation(
						1, 0, 1, 0, getWidth() / 2, getHeight() / 2);
				anim.setDuration(300);
				anim.setFillAfter(true);
				anim.setInterpolator(new AccelerateInterpolator());

				startAnimation(anim);

			} else {
				setAnimation(null);
			}
			mState = newState;
		}
	}

	@Override
	public boolean isSwitchAnimationRunning() {
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mCache != null) {
			setMeasuredDimension(mWidth, mHeight);
		}
	}

	public void setDnDAble(DnDAbleView dndAble) {
		// TODO save resources
		if (mCache == null) {
			mCache = Bitmap.createBitmap(mMaxWidthHeight, mMaxWidthHeight, Bitmap.Config.ARGB_8888);
			if (mCache == null) {
				// TODO ERROR HANDLER
				return;
			}
		}
		// The bitmap is reused across calls, so it is cleared to transparent before the new
		// snapshot; forceLayout runs only when the reported size changed.
		mCache.eraseColor(0);
		Canvas cacheCanvas = new Canvas(mCache);
		dndAble.drawDnD(cacheCanvas);
		int w = dndAble.getDnDWidth();
		int h = dndAble.getDnDHeight();
		if (mWidth != w || mHeight != h) {
			mWidth = w;
			mHeight = h;
			forceLayout();
		}
	}
}
