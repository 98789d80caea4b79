/*
 * Displays a thumbnail as a view holding one bitmap, which the thumbnail engine fills through the
 * IThumbnail methods. The view's measured size comes from mMetaInfo rather than from the measure
 * specs, so setDefaultSize or the engine must set realWidth and realHeight before layout. The
 * bitmap is recycled when the view leaves the window; recreateIfNeeded allocates a new one with
 * the last known size and config. The same bitmap is drawn for drag and drop, but with no paint.
 */
package de.brilaro.athentech.perfectlyclear.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.lib.utils.thumbnails.IThumbnail;
import de.brilaro.lib.utils.thumbnails.ImageLookup;
import de.brilaro.lib.utils.thumbnails.ThumbMetaInfo;
import de.brilaro.lib.view.dnd.DnDAbleView;

public class ViewImageContainerThumbnail extends View implements IThumbnail, DnDAbleView {

	private Bitmap mBitmap;
	private Bitmap.Config mBitmapConfig;

	private int mBitmapHeight;
	private int mBitmapWidth;

	private ImageLookup mImageLookup = new ImageLookup();

	private boolean mLoadingFinished = false;

	private ThumbMetaInfo mMetaInfo = new ThumbMetaInfo();

	private Runnable mRunRequestLayout = new Runnable() {

		@Override
		public void run() {
			requestLayout();
		}
	};

	private Paint mPaint = new Paint();

	/**
	 * The arguments come in height-then-width order, while Bitmap.createBitmap takes width first;
	 * initBitmap passes them in that order.
	 */
	public ViewImageContainerThumbnail(Context context, int height, int width, Bitmap.Config bmapType) {
		super(context);
		mBitmapHeight = height;
		mBitmapWidth = width;
		mBitmapConfig = bmapType;
		initBitmap();
	}
	
	private final void initBitmap() {
		mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, mBitmapConfig);
	}

	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	/**
	 * The replacement's size and config are adopted, so a later recreateIfNeeded rebuilds a bitmap
	 * of this same shape.
	 */
	public void setBitmap(final Bitmap bitmap) {
		mBitmapWidth	= bitmap.getWidth();
		mBitmapHeight	= bitmap.getHeight();
		mBitmapConfig	= bitmap.getConfig();
		mBitmap			= bitmap;
	}
	
	@Override
	protected boolean onSetAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		return true;
	}
	
	/**
	 * Unselected thumbnails are drawn at alpha 90 of 255. onSetAlpha writes the same paint, so
	 * whichever call runs last decides the drawn alpha.
	 */
	@Override
	public void setSelected(boolean selected) {
		mPaint.setAlpha(selected?255:90);
		super.setSelected(selected);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the view always takes the size stored in the meta info.
		setMeasuredDimension(mMetaInfo.realWidth, mMetaInfo.realHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
	}

	@Override
	public ImageLookup getImageLookup() {
		return mImageLookup;
	}

	@Override
	public void loadingFinished(int loadingMode) {
		// The flag is set for every loading mode, including 0.
		mLoadingFinished = true;
		// any mode other than 0 needs a new layout pass on the UI thread
		if (loadingMode != 0)
			post(mRunRequestLayout);
	}

	@Override
	public boolean isLoadingFinished() {
		return mLoadingFinished;
	}

	@Override
	public ThumbMetaInfo getMetaInfo() {
		return mMetaInfo;
	}

	@Override
	public void setDefaultSize() {
		// Copies the current bitmap size into the meta info, which then drives both onMeasure and
		// the drag-and-drop size.
		mMetaInfo.realWidth = mBitmapWidth;
		mMetaInfo.realHeight = mBitmapHeight;
	}

	@Override
	public void recycle() {
		mBitmap.recycle();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycle();
	}

	@Override
	public void recreateIfNeeded() {
		if(mBitmap==null || mBitmap.isRecycled()) {
			initBitmap();
		}
	}

	@Override
	public void drawDnD(final Canvas c) {
		// A null paint draws the drag image fully opaque, whatever the selection or view alpha.
		if (mBitmap != null)
			c.drawBitmap(mBitmap, 0, 0, null);
	}

	@Override
	public int getDnDWidth() {
		return mMetaInfo.realWidth;
	}

	@Override
	public int getDnDHeight() {
		return mMetaInfo.realHeight;
	}
}
