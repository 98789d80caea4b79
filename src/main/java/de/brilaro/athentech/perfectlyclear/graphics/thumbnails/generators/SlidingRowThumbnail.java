/*
 * Builds a tilted, white-framed thumbnail with a drop shadow. The source is scaled with the
 * inherited scale helper bounded by mMaxThumbSize and drawn onto a white bitmap that is one border
 * wider on every side. That framed image is rendered through a shadow drawable into a new
 * ARGB_8888 bitmap, which is then rotated by a random angle. Each intermediate bitmap is recycled
 * once the next stage has drawn or copied it. The sign of the rotation is shared state that flips
 * on every call, so consecutive thumbnails lean in opposite directions.
 */
package de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import de.brilaro.lib.graphics.drawable.GenericBitmapDrawableShadow;
import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.math.MathUtils;
import de.brilaro.lib.utils.thumbnails.BitmapGenerator;
import de.brilaro.lib.utils.thumbnails.GeneratorResult;
import de.brilaro.lib.widget.ViewHelper;

public class SlidingRowThumbnail extends BitmapGenerator {
	private static final Bitmap.Config THUMBNAIL_TYPE = Bitmap.Config.ARGB_8888;
	
	private float MAX_ROTATE = 15;
	private float MIN_ROTATE = 4;
	private final int mMaxThumbSize;
	private Context mContext;
	private boolean mLastSign;
	private int mBorderWidth;
	private int mShadowWidth;
	
	public SlidingRowThumbnail(Context ctx) {
		mContext = ctx;
		if (ViewHelper.isScreenTabletSize(ctx))
			mMaxThumbSize = ViewHelper.dipToPix(ctx, 180);
		else
			mMaxThumbSize = ViewHelper.dipToPix(ctx, 140);
		mBorderWidth = ViewHelper.dipToPix(ctx, 3);
		mShadowWidth = ViewHelper.dipToPix(mContext, 4);
	}
	
	@Override public GeneratorResult generateBitmap(ManagedBitmap src, GeneratorOptions options) {
		// Callers must set noQuadratic, or an IllegalArgumentException is thrown before any bitmap
		// is allocated.
		if (!options.noQuadratic) {
			throw new IllegalArgumentException("can't deliever quadratic");
		}
		
		ManagedBitmap bmp = scale(src, mMaxThumbSize, THUMBNAIL_TYPE);
		// The border is added on both sides: a 280x210 scaled image with a 6px border becomes
		// 292x222.
		Bitmap borderBmp = Bitmap.createBitmap(bmp.getWidth() + mBorderWidth + mBorderWidth, bmp.getHeight()
				+ mBorderWidth + mBorderWidth, THUMBNAIL_TYPE);
		
		borderBmp.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(borderBmp);
		canvas.drawBitmap(bmp.getBitmap(), mBorderWidth, mBorderWidth, null);
		// scale may hand back src itself, and the caller's bitmap must not be recycled here.
		if (bmp != src) {
			bmp.recycle();
		}
		GenericBitmapDrawableShadow shadowDr = new GenericBitmapDrawableShadow(mContext, borderBmp, mShadowWidth);
		shadowDr.getShadow().setShadowColor(0xaa000000);
		shadowDr.setBounds(0, 0, borderBmp.getWidth(), borderBmp.getHeight());
		// The shadowed bitmap has the same size as the framed one, and the drawable's bounds above
		// span that full area.
		Bitmap borderBmpShadow = Bitmap.createBitmap(borderBmp.getWidth(), borderBmp.getHeight(), THUMBNAIL_TYPE);
		Canvas canvas1 = new Canvas(borderBmpShadow);
		shadowDr.draw(canvas1);
		// The framed bitmap is freed only after the shadow drawable has drawn it.
		borderBmp.recycle();
		
		float val = getRot();
		Matrix m = new Matrix();
		m.postRotate(val);
		Bitmap pre = borderBmpShadow;
		// Transparency keeps the corners that the rotation exposes clear, which matches
		// needsTransparency returning true.
		pre.setHasAlpha(true);
		// The rotated copy covers the turned rectangle, so it is larger than the input, and
		// filtering smooths its edges.
		Bitmap rotated = Bitmap.createBitmap(pre, 0, 0, pre.getWidth(), pre.getHeight(), m, true);
		pre.recycle();
		
		GeneratorResult r = new GeneratorResult();
		r.setBitmap(WDYBitmapFactory.getBitmapFactory().wrapBitmap(rotated, false, "SlidingRowThumbnail"));
		Log.d(getClass(), "generated slidingrow bitmap");
		return r;
	}
	
	@Override public boolean needsTransparency() {
		return true;
	}
	
	/**
	 * Synchronized so that concurrent callers read and flip mLastSign one at a time. If
	 * nextRandomFloat returns 0.5, the magnitude is 0.5 * (15 - 4) + 4 = 9.5 degrees. Because
	 * mLastSign starts false, the first call returns a positive angle and the next call a negative
	 * one.
	 */
	private synchronized float getRot() {
		float val = MathUtils.nextRandomFloat() * (MAX_ROTATE - MIN_ROTATE);
		val += MIN_ROTATE;
		if (mLastSign) {
			val = -val;
		}
		mLastSign = !mLastSign;
		return val;
	}
	
	@Override public int getGeneratorType() {
		return 5;
	}
	
	/**
	 * Asks for a square source of mMaxThumbSize on each side.
	 */
	@Override public void getNeededSourceBitmapSize(IntPointer width, IntPointer height) {
		width.val = mMaxThumbSize;
		height.val = mMaxThumbSize;
	}
	
	@Override public int getQuadraticThumbnailSize() {
		return mMaxThumbSize;
	}
	
	@Override public Bitmap.Config getGeneratedBitmapConfig() {
		return THUMBNAIL_TYPE;
	}
	
	@Override public int getGeneratorVersion() {
		return 1;
	}
}
