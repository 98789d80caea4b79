package de.brilaro.android.views;

import android.graphics.Bitmap;
import android.view.View;

import de.brilaro.android.core.ui.model.IDataLazy;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Contract for views load their image lazy.
 */
public interface IViewImageLazy extends IDataLazy {

	/**
	 * Sets bitmap. Takes a {@link de.brilaro.core.concurrent.ListenableFuture} with {@link android.graphics.Bitmap}
	 * whose result is set as image to this view. The bitmap will be set async.
	 * 
	 * @param bitmap
	 *            The future with the bitmap.
	 */
	public void setBitmap(ListenableFuture<Bitmap> bitmap);

	/**
	 * Sets bitmap size for future bitmap that will set with SetBitmap.
	 * 
	 * @param width
	 *            The width for the future bitmap.
	 * @param height
	 *            The height for the future bitmap.
	 */
	public void setBitmapSize(int width, int height);

	/**
	 * Returns helper bitmap, and release it after call.
	 */
	public Bitmap getBitmapAndNullIt();

	/**
	 * Returns the android view that contain this {@link IViewImageLazy} contract.
	 */
	public View getView();

	/**
	 * Stops the loading process if bitmap has been set before but not progressed yet. Else do nothing.
	 */
	public void stopLoading();
}
