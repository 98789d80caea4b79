/*
 * Shows one bitmap in a page-curl view and can animate peeling it away. showImage hands the bitmap
 * to the provider that the curl view reads, resets the view to page 0 and attaches it centred and
 * full size. peelOff wraps the caller's animation listener so the wrapper unregisters itself after
 * the end, then starts the automatic curl. onPause and onResume pass straight through to the curl
 * view.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import fi.harism.curl.CurlView;

public class PeelOffView extends RelativeLayout
{

    private CurlView mCurlView;
    private MyBitmapProvider mProvider;
    private int mBorder;
    private float mScaleToFit;

    public PeelOffView(Context ctx)
    {
        super(ctx);
        mProvider = new MyBitmapProvider();
        mCurlView = new CurlView(ctx);
        mCurlView.setBitmapProvider(mProvider);
        mBorder = 0;
    }

    public void showImage(Bitmap bmp)
    {
        mProvider.mBmp = bmp;
        mCurlView.setCurrentIndex(0);
        // Clearing first means repeated calls leave a single curl view in the layout.
        removeAllViews();
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        llp.addRule(CENTER_IN_PARENT);
        addView(mCurlView, llp);
    }

    public void setRenderReadyCallback(CurlView.RenderReadyCallback cb)
    {
        mCurlView.setRenderReadyCallback(cb);
    }

    private float truncFloat(float v)
    {
        // Truncates toward zero: 0.6789 becomes 67 and then 0.67.
        return ((int) (v * 100f)) / 100f;
    }

    /**
     * The fit scale is the smaller of the two axis ratios after subtracting mBorder, cut down to
     * two decimals. Example: 1000x800 space and a 2000x1000 bitmap give 0.5 and 0.8, so 0.5 is
     * used.
     */
    private void recalculateScale(int w, int h, Bitmap bmp)
    {
        float scale0 = (float) (w - mBorder) / (float) bmp.getWidth();
        float scale1 = (float) (h - mBorder) / (float) bmp.getHeight();
        if (scale0 < scale1) {
            mScaleToFit = scale0;
        } else {
            mScaleToFit = scale1;
        }
        mScaleToFit = truncFloat(mScaleToFit);
    }

    public void peelOff(final Animation.AnimationListener al)
    {
        mCurlView.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                al.onAnimationStart(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                al.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                al.onAnimationEnd(animation);
                // Cleared after the end so later curls no longer call this caller's listener.
                mCurlView.setAnimationListener(null);
            }
        });
        mCurlView.autoCurl();
    }

    public void setAnimationListener(Animation.AnimationListener al)
    {
        mCurlView.setAnimationListener(al);
    }

    /**
     * Returns the same single bitmap for any requested size or index, and reports a page count of
     * one.
     */
    private class MyBitmapProvider implements CurlView.BitmapProvider
    {

        private Bitmap mBmp;

        @Override
        public Bitmap getBitmap(int width, int height, int index)
        {
            return mBmp;
        }

        @Override
        public int getBitmapCount()
        {
            return 1;
        }

    }

    public void onPause()
    {
        mCurlView.onPause();
    }

    public void onResume()
    {
        mCurlView.onResume();
    }
}
