package fi.harism.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Stand-in for the page-curl renderer (an OpenGL view of an outside library): a plain view that
 * shows the provider's current bitmap, reports its first frame, and fades the page away on
 * autoCurl instead of curling it.
 */
public class CurlView extends View
{
	private static final long CURL_DURATION = 600;

	public interface BitmapProvider
	{
		Bitmap getBitmap(int width, int height, int index);

		int getBitmapCount();
	}

	public interface RenderReadyCallback
	{
		void onFirstRendered();
	}

	private BitmapProvider mBitmapProvider;
	private RenderReadyCallback mRenderReadyCallback;
	private Animation.AnimationListener mAnimationListener;
	private int mCurrentIndex;
	private final Rect mDst = new Rect();

	public CurlView(Context ctx)
	{
		super(ctx);
	}

	public void setBitmapProvider(BitmapProvider bitmapProvider)
	{
		mBitmapProvider = bitmapProvider;
		invalidate();
	}

	public void setCurrentIndex(int index)
	{
		mCurrentIndex = index;
		invalidate();
	}

	/**
	 * The callback is told on the next frame of the view's thread, once the view is attached.
	 */
	public void setRenderReadyCallback(RenderReadyCallback cb)
	{
		mRenderReadyCallback = cb;
		if (cb != null)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mRenderReadyCallback != null)
					{
						mRenderReadyCallback.onFirstRendered();
					}
				}
			});
		}
	}

	public void setAnimationListener(Animation.AnimationListener al)
	{
		mAnimationListener = al;
	}

	public void autoCurl()
	{
		AlphaAnimation curl = new AlphaAnimation(1f, 0f);
		curl.setDuration(CURL_DURATION);
		curl.setFillAfter(true);
		// the listener is looked up when the curl reports, so one set to null meanwhile hears nothing
		curl.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if (mAnimationListener != null)
				{
					mAnimationListener.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
				if (mAnimationListener != null)
				{
					mAnimationListener.onAnimationRepeat(animation);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (mAnimationListener != null)
				{
					mAnimationListener.onAnimationEnd(animation);
				}
			}
		});
		startAnimation(curl);
	}

	/**
	 * Does nothing; the library's GLSurfaceView-based view pauses its render thread here.
	 */
	public void onPause()
	{
	}

	public void onResume()
	{
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mBitmapProvider == null || mCurrentIndex >= mBitmapProvider.getBitmapCount())
		{
			return;
		}
		Bitmap bmp = mBitmapProvider.getBitmap(getWidth(), getHeight(), mCurrentIndex);
		if (bmp == null || bmp.isRecycled())
		{
			return;
		}
		// fit the page into the view, centred
		float scale = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
		int w = (int) (bmp.getWidth() * scale);
		int h = (int) (bmp.getHeight() * scale);
		mDst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		canvas.drawBitmap(bmp, null, mDst, null);
	}
}
