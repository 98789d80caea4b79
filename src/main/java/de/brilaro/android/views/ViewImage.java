package de.brilaro.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;


import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.math.UtilMath;

/**
 * Ein einfacher ImageViewer, welcher asynchron ueber ein ImageLoader Element sein Bild nachlaedt.
 */
public class ViewImage extends View implements DnDAbleView, IViewImageLazy {
	/**
	 * FIT_INSIDE shows the whole bitmap; FIT_OUTSIDE crops a centred square and fills the box with
	 * it.
	 */
	public static enum ScaleType {
		FIT_INSIDE, FIT_OUTSIDE;
	}
	
	private static final boolean DEBUG = false;
	protected static final int MODE_BITMAP_LOADING = 0;
	protected static final int MODE_BITMAP_OK = 1;
	protected static final int MODE_BITMAP_ERROR = 2;
	private int mMode = MODE_BITMAP_LOADING;
	private Bitmap mBitmapCurrent;
	private ListenableFuture<Bitmap> mBitmapFuture;
	protected Rect mSrc = new Rect();
	protected Rect mDst = new Rect();
	private int mMaxWidth = Integer.MAX_VALUE;
	private int mMaxHeight = Integer.MAX_VALUE;
	private int mBmpWidth;
	private int mBmpHeight;
	private int mMinWidth = 0;
	private int mMinHeight = 0;
	private ScaleType mScaleType = ScaleType.FIT_INSIDE;
	private final Bitmap mBitmapLoading;
	private final Bitmap mBitmapError;
	protected int mBitmapLoadingX;
	protected int mBitmapLoadingY;
	protected int mBitmapErrorX;
	protected int mBitmapErrorY;
	protected Paint mPaintLoading;
	private boolean mShowDragging;
	private final Paint mPaint;

	/**
	 * bmpWidth and bmpHeight are the expected bitmap size used for layout before the real bitmap
	 * arrives; setBitmap and the load callback overwrite them.
	 */
	public ViewImage(Context context, int bmpWidth, int bmpHeight, Bitmap loading, Bitmap error) {
		super(context);

		setWillNotDraw(false);


		mBmpWidth = bmpWidth;
		mBmpHeight = bmpHeight;
		mBitmapLoading = loading;
		mBitmapError = error;
		mPaintLoading = new Paint();
		mPaintLoading.setAlpha(170);
		mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	public ViewImage(Context context) {
		this(context, 0, 0, null, null);
	}

	public ViewImage(Context context, Bitmap loading, Bitmap error) {
		this(context, 0, 0, loading, error);

	}

	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mMode == MODE_BITMAP_LOADING) {
			if (mBitmapLoading != null) {
				canvas.drawBitmap(mBitmapLoading, mBitmapLoadingX, mBitmapLoadingY, mPaintLoading);
			}
		}else if (mMode == MODE_BITMAP_ERROR) {
			if (mBitmapError != null) {
				canvas.drawBitmap(mBitmapError, mBitmapErrorX, mBitmapErrorY, mPaintLoading);
			}
		} else if( !mShowDragging ) {
			super.onDraw(canvas);
			if (mBitmapCurrent != null) {
				// Locks on the bitmap so drawing does not overlap with other code that
				// synchronizes on the same instance.
				synchronized (mBitmapCurrent) {
					canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, mPaint);
				}
			}

			// Called only in the OK state while not dragging, never for the loading or error
			// placeholders.
			postDrawBitmap(canvas);
		}
	}

	/**
	 * Kann von Subklassen genutzt werden um nachtraeglich z.B. zu zeichnen
	 * 
	 * @param canvas
	 */
	protected void postDrawBitmap(Canvas canvas) {
	}

	/** {@inheritDoc} */
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		invalidate();
	}

	/**
	 * Setzt direkt die Bitmap ohne dass etwas vom ImageLoader geholt werden muss
	 * 
	 * @param bitmap
	 */
	public void setBitmap(Bitmap bitmap) {
		// Checken ob noch ein uebergebener BitmapLoader seinen Job erledigen muss - ggf. abbrechen
		if (mBitmapFuture != null) {
			mBitmapFuture.cancel(false);
		}
		// Cleared so a late result from the cancelled future cannot be confused with the current
		// one.
		mBitmapFuture = null;
		mMode = MODE_BITMAP_OK;
		mBitmapCurrent = bitmap;
		// A null bitmap keeps the previous size values, so the layout does not collapse.
		if (mBitmapCurrent != null) {
			mBmpWidth = mBitmapCurrent.getWidth();
			mBmpHeight = mBitmapCurrent.getHeight();
		}
		requestLayout();
		// muss immer neu gedrawt werden
		invalidate();
	}

	/**
	 * Laed das Bitmap ueber den uebergebenen BitmapLoader im Hintergrund
	 * 
	 * @param bitmapFuture
	 *            Laufende Auftraege werden implizit gecancelt
	 */
	@Override
	public synchronized void setBitmap(ListenableFuture<Bitmap> bitmapFuture) {
		if (mBitmapFuture != null) {
			mBitmapFuture.cancel(false);
		}
		mMode = MODE_BITMAP_LOADING;
		mBitmapFuture = bitmapFuture;
		// Results arrive through mCallback, which switches the mode to OK or ERROR.
		bitmapFuture.addCallback(mCallback);

		requestLayout();
		// muss immer neu gedrawt werden
		invalidate();

	}

	public void setBitmap(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		setBitmap(bitmap);
	}

	/**
	 * Laed ein Bitmap ueber einen int aus den Ressourcen und skaliert es so, dass die Hoehe 'maxHeight' nicht ueberschritten wird.
	 * 
	 * @param resId
	 */
	public void setBitmapMaxHeightDIP(int resId, int maxHeightDIP) {
		Resources res = getResources();
		// Erstmal rohes BMP holen
		Bitmap bmp = BitmapFactory.decodeResource(res, resId);
		int maxHeight = UIProperties.dipToPix(maxHeightDIP);
		// Only downscales, keeping aspect ratio: 400x200 with a max height of 100 becomes 200x100.
		if (bmp.getHeight() > maxHeight) {
			float factor = (float) maxHeight / (float) bmp.getHeight();
			Bitmap manipulated = Bitmap.createScaledBitmap(bmp,
					(int) (bmp.getWidth() * factor), (int) (bmp.getHeight() * factor), true);
			// The unscaled bitmap is no longer needed once a scaled copy exists.
			bmp.recycle();
			bmp = manipulated;
		}
		setBitmap(bmp);
		// Also caps the view height so measurement does not exceed the bitmap height.
		setMaxHeight(maxHeight);
	}

	/**
	 * Laed ein Bitmap ueber einen int aus den Ressourcen und skaliert es so, dass die Hoehe 'maxHeight' nicht ueberschritten wird.
	 * 
	 * @param resId
	 */
	public void setBitmapMaxHeightPx(int resId, int maxHeight) {
		Resources res = getResources();
		// Erstmal rohes BMP holen
		Bitmap bmp = BitmapFactory.decodeResource(res, resId);
		if (bmp.getHeight() > maxHeight) {
			float factor = (float) maxHeight / (float) bmp.getHeight();
			Bitmap manipulated = Bitmap.createScaledBitmap(bmp,
					(int) (bmp.getWidth() * factor), (int) (bmp.getHeight() * factor), true);
			bmp.recycle();
			bmp = manipulated;
		}
		setBitmap(bmp);
		setMaxHeight(maxHeight);
	}

	
	/**
	 * Versucht asynchrone Requests abzubrechen und
	 * gibt die aktuell verwendete Bitmap zurueck und 
	 * "nullt" anschliessend den View_intern 'verwendeten' Bitmap.
	 */
	@Override
	public synchronized Bitmap getBitmapAndNullIt() {
		if (mBitmapFuture != null) {
			mBitmapFuture.cancel(false);
		}
		Bitmap result = mBitmapCurrent;
		mBitmapCurrent = null;
		// Back to the loading mode, so the placeholder is drawn instead of an empty image.
		mMode = MODE_BITMAP_LOADING;
		
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w;
		int h;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int desiredWidth;
		int desiredHeight;
		// Das Bitmap flexibel in einen Bereich von
		int bmpWidth = mBmpWidth;
		int bmpHeight = mBmpHeight;

		// Das mit maxWidth
		// und maxHeight festgelegt wird
		// und minWidth
		// und minHeight festgelegt wird
		if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
			// einpassen, skaliere so, dass die breite gleich bleibt
			desiredWidth = Math.max(mMinWidth,
					Math.min(getPaddingLeft() + bmpWidth + getPaddingRight(), mMaxWidth));
			desiredHeight = Math.max(mMinHeight,
					Math.min(getPaddingTop() + bmpHeight + getPaddingBottom(), mMaxHeight));
		} else {
			if (widthMode == MeasureSpec.EXACTLY) { // Muss eingehalten werden, begrenze den Wert
													// auf seine box
				desiredWidth = Math.max(mMinWidth, Math.min(widthSize, mMaxWidth));
			} else if (widthMode == MeasureSpec.UNSPECIFIED) {
				// Unconstrained in one direction only: it grows up to mMaxWidth, possibly
				// Integer.MAX_VALUE, and the scaled bitmap later sets the real size.
				desiredWidth = Math.max(mMinWidth,
						Math.min(Integer.MAX_VALUE, mMaxWidth));
			} else {
				desiredWidth = Math.max(mMinWidth, Math.min(widthSize, mMaxWidth));
			}

			if (heightMode == MeasureSpec.EXACTLY) {
				desiredHeight = Math.max(mMinHeight, Math.min(heightSize, mMaxHeight));
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				desiredHeight = Math.max(mMinHeight,
						Math.min(Integer.MAX_VALUE, mMaxHeight));
			} else {
				desiredHeight = Math.max(mMinHeight, Math.min(heightSize, mMaxHeight));
			}
		}

		int availableWidth = desiredWidth - getPaddingLeft() - getPaddingRight();
		int availableHeight = desiredHeight - getPaddingTop() - getPaddingBottom();

		// Quellrechteck, stets die volle Breite / Hoehe
		// Zielrechteck, muss nur die Zielbox mit dem skalierten Bild fuellen, die View passt sich
		// dann dieser Groesse an
		// View wird bereits in voraus auf den jeweiligen View angepasst - nicht klein morphen
		float scale;
		switch (mScaleType) {
		case FIT_OUTSIDE:
			// passe so ein, dass die Box vollstaendig im sichtbaren Bereich liegt
			scale = UtilMath.fitOutside(bmpWidth, bmpHeight, availableWidth, availableHeight);
			// Square crop from the centre: a 300x200 bitmap becomes the source rectangle 50,0 to
			// 250,200.
			int size = Math.min(bmpWidth, bmpHeight);
			// und hier Quadratisch schneiden
			int cropLeft = bmpWidth / 2 - size / 2;
			int cropTop = bmpHeight / 2 - size / 2;
			mSrc.set(cropLeft, cropTop, cropLeft + size, cropTop + size);
			w = (int) (size * scale);
			// The cropped source is square, so the destination is square too.
			h = w; // quadratisch schneiden !
			break;
		case FIT_INSIDE:
		default:
			// passe so ein dass das Bild vollstaendig passt
			scale = UtilMath.fitInside(bmpWidth, bmpHeight, availableWidth, availableHeight);
			mSrc.set(0, 0, bmpWidth, bmpHeight);
			w = (int) (bmpWidth * scale);
			h = (int) (bmpHeight * scale);
			break;
		}

		// View wird zentriert, muss aber evtl. auf
		if (widthMode != MeasureSpec.EXACTLY) {
			widthSize = getPaddingLeft() + w + getPaddingRight();
		}
		if (heightMode != MeasureSpec.EXACTLY) {
			heightSize = getPaddingTop() + h + getPaddingBottom();
		}

		// zentrieren
		int left = getPaddingLeft() + (widthSize - getPaddingLeft() - getPaddingRight()) / 2 - w / 2;
		int top = getPaddingTop() + (heightSize - getPaddingTop() - getPaddingBottom()) / 2 - h / 2;
		mDst.set(left, top, left + w, top + h);

		// ergebnis merken
		setMeasuredDimension(widthSize, heightSize);

		// das bitmap rechnen wir vorher aus
		int centerX = widthSize / 2;
		int centerY = heightSize / 2;
		// Placeholder positions are precomputed here so onDraw only has to draw.
		if (mBitmapLoading != null) {
			mBitmapLoadingX = centerX - mBitmapLoading.getWidth() / 2;
			mBitmapLoadingY = centerY - mBitmapLoading.getHeight() / 2;
		}

		if (mBitmapError != null) {
			mBitmapErrorX = centerX - mBitmapError.getWidth() / 2;
			mBitmapErrorY = centerY - mBitmapError.getHeight() / 2;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void drawDnD(Canvas canvas) {
		if (getBackground() != null) {
			getBackground().draw(canvas);
		}
		// Evtl. changed jemand das Bitmap waehrend wir es malen (async stuff) - deswegen wird der
		// Zugriff synchronisiert
		if (mBitmapCurrent != null) {
			synchronized (mBitmapCurrent) {
				// A recycled bitmap cannot be drawn; the check is inside the lock so it cannot
				// change between test and draw.
				if (!mBitmapCurrent.isRecycled()) {
					canvas.drawBitmap(mBitmapCurrent, mSrc, mDst, mPaint);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getDnDWidth() {
		// With a background, the drag image has the background's size rather than the bitmap's.
		if (getBackground() != null) {
			return getBackground().getBounds().width();
		}

		return mBitmapCurrent != null ? mBitmapCurrent.getWidth() : 0;
	}

	/** {@inheritDoc} */
	@Override
	public int getDnDHeight() {
		if (getBackground() != null) {
			return getBackground().getBounds().height();
		}
		return mBitmapCurrent != null ? mBitmapCurrent.getHeight() : 0;
	}

	@Override
	public void setSelected(boolean selected) {
		if( selected==isSelected() ) {
			return;
		}
		super.setSelected(selected);
		invalidate();
	}

	@Override
	public boolean isDragable() {
		// Only an image that finished loading successfully can be dragged.
		return mBitmapCurrent != null && mMode != MODE_BITMAP_ERROR;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops pending loads so no callback touches a view that is no longer attached.
		stopLoading();
		super.onDetachedFromWindow();
	}

	/**
	 * {@inheritDoc} Verhindert den Ladevorgang.
	 */
	@Override
	public void stopLoading() {
		if (mBitmapFuture != null) {
			mBitmapFuture.cancel(false);
			mBitmapFuture = null;
		}
	}

	protected final Bitmap getBitmapLoading() {
		return mBitmapLoading;
	}

	protected final Bitmap getBitmapError() {
		return mBitmapError;
	}

	protected final boolean showDragging() {
		return mShowDragging;
	}

	protected final Bitmap getCurrentBitmap() {
		return mBitmapCurrent;
	}

	public void setMaxSize(int maxWidth, int maxHeight) {
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		mMaxHeight = maxHeight;
	}

	public void setMaxWidth(int maxWidth) {
		mMaxWidth = maxWidth;
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		super.setMinimumWidth(minWidth);
		mMinWidth = minWidth;
	}

	@Override
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(minHeight);
		mMinHeight = minHeight;
	}

	@Override
	public void setDraggingVisible(boolean visible) {
		if( visible==mShowDragging ) {
			return;
		}
		mShowDragging = visible;
		invalidate();
	}

	@Override
	public boolean hasFinishedLoading() {
		return mMode!=MODE_BITMAP_LOADING;
	}

	@Override
	public void setBitmapSize(int width, int height) {
		// Only stored; takes effect at the next measurement.
		mBmpWidth = width;
		mBmpHeight = height;
	}

	public void setScaleType(ScaleType scaleType) {
		mScaleType = scaleType;
	}

	private Runnable mPostRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	@Override
	public View getView() {
		return this;
	}

	private FutureCallback<Bitmap> mCallback = new PostFutureCallback<Bitmap>() {

		@Override
		protected void onFailed(Throwable t) {
			t.printStackTrace();

			// The error placeholder replaces the loading placeholder; mBitmapCurrent stays
			// unchanged.
			mMode = MODE_BITMAP_ERROR;
			invalidate();
		}

		@Override
		protected synchronized void onPostExecute(Bitmap data) throws Exception {
			mBitmapCurrent = data;
			mMode = MODE_BITMAP_OK;
			// For FIT_INSIDE the source rectangle is reset to the full bitmap; a FIT_OUTSIDE crop
			// is kept and recomputed only by the next measurement.
			if (mBitmapCurrent != null && mScaleType != ScaleType.FIT_OUTSIDE)
				mSrc.set(0, 0, mBitmapCurrent.getWidth(), mBitmapCurrent.getHeight());

			// A size change needs a new layout; the same size only needs a redraw.
			if (mBitmapCurrent != null && (mBitmapCurrent.getWidth() != mBmpWidth
					|| mBitmapCurrent.getHeight() != mBmpHeight)) {
				mBmpWidth = mBitmapCurrent.getWidth();
				mBmpHeight = mBitmapCurrent.getHeight();

				// requestLayout and invalidate must run on the UI thread; from other threads they
				// are posted.
				if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
					requestLayout();
				} else {
					post(mPostRequestLayout); // request layout on ui thread
				}
			} else {
				if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
					invalidate();
				} else {
					postInvalidate();
				}
			}
		}
		
		@Override
		protected void onCancelled(Bitmap result) {
			// TODO recycle Bitmap?
			
		}
	};
}
