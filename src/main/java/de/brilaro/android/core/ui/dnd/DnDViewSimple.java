package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.animation.AnimationScale;

/**
 * 
 * <p>
 * The most basic implementation of a draggable representation of the {@link DnDAbleView}
 * that will be dragged over the UI.
 * Maybe you have some difficulties with this class, if the {@link DnDAbleView} or at least the bitmap to paint
 * is renderd asynchronously- and not fast enough to get the bitmap into the DnDViewSimple at first time.
 * Try to retrigger setDnDAble.
 * If all fails: implement your own {@link DnDView}
 * </p>
 * 
 * 
 */
public class DnDViewSimple extends DnDView {
	private Bitmap mCache;
	private Paint mPaint;
	private int mWidth;
	private int mHeight;

	
	public DnDViewSimple(Context context, DnDAbleView dndAble) {
		super(context);
		setDnDAble(dndAble);
		// that's right, we do no transition from fresh to start
		mState = STATE_OVER_SOURCE;
		setWillNotDraw(false);
		mPaint = new Paint();
		// Alpha 200 of 255 draws the cached bitmap partly see-through.
		mPaint.setAlpha(200);
		setBackgroundResource(R.drawable.shadow_rect);
	}
	
	
	
	
	/**
	 * just copy the cache into canvas.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(mCache == null)
			return;
		
		// Draws while visible, or while an animation is still running after the view was set to
		// GONE, so the drop animation stays visible.
		if(getVisibility() == View.VISIBLE || (getAnimation() != null && !getAnimation().hasEnded()))
		{
			canvas.drawBitmap(mCache, getPaddingLeft(), getPaddingTop(),
					mPaint);
		}
	}

	public void setDnDAble(DnDAbleView dndView) {
		// With no cache and a size below 1 by 1 nothing is created and the call returns; calling
		// again once the source has a size fills the cache.
		if(mCache == null)
		{
			int w = dndView.getDnDWidth();
			int h = dndView.getDnDHeight();
			if(w < 1 || h < 1)
				return;
			
			mCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			
			// if that fails now...
			if(mCache == null)
				return;
		}
		
		// The cache only grows, never shrinks; a 100 by 50 cache asked for 80 by 70 becomes 100 by
		// 70.
		if(mCache.getWidth() < dndView.getDnDWidth() || mCache.getHeight() < dndView.getDnDHeight())
		{
			mCache = Bitmap.createBitmap(Math.max(mCache.getWidth(), dndView.getDnDWidth()),
					Math.max(mCache.getHeight(), dndView.getDnDHeight()),
					Bitmap.Config.ARGB_8888);
			
			if(mCache == null)
				return;
		}
		
		
		
		// now reset, clear and redraw 
		mCache.eraseColor(Color.TRANSPARENT);
		// The cache can be larger than the content, so mWidth and mHeight, not the bitmap size,
		// set the measured size.
		dndView.drawDnD(new Canvas(mCache));
		final int w = dndView.getDnDWidth();
		final int h = dndView.getDnDHeight();
		
		if(mWidth != w || mHeight != h)
		{
			mWidth = w;
			mHeight = h;
			// A changed size requests a new layout so onMeasure picks up the new dimensions.
			forceLayout();
		}
	}
	
	


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a cache only the padding is measured.
		if(mCache == null)
		{
			setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
			return;
		}
		
		setMeasuredDimension(mWidth + getPaddingLeft() + getPaddingRight(), mHeight + getPaddingTop() + getPaddingBottom());
	}




	@Override
	public void switchState(final int state, final boolean hardcut) {
		if(mState == state)
			return;
		
		if(hardcut)
		{
			// no cossetting, no animations: jump just jump!
			mState = state;
			// A hard cut drops any running animation and only records the new state.
			setAnimation(null);
			return;
		}
		
		switch(state) {
		case STATE_OVER_SOURCE:
		case STATE_OVER_TARGET:
			break;
		case STATE_END_SUCCESSFUL:
			// A successful drop shrinks the view to nothing around its center in 250 ms and stays
			// shrunk; other states change no visuals.
			AnimationScale a = new AnimationScale(
					1f, 0f,
					1f, 0f,
					getWidth()/2,
					getHeight()/2);
			a.setDuration(250);
			a.setFillAfter(true);
			a.setInterpolator(new DecelerateInterpolator());
			startAnimation(a);
			break;
		}
		mState = state;
	}
	
}
