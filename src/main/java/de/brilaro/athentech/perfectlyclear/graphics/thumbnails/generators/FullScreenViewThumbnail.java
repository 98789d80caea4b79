/*
 * Builds a full-screen ARGB_8888 image from a source bitmap. generateBitmap holds the caller's
 * processing lock when one is supplied. It scales the source to an edge length taken from the
 * options or from the larger display side. It then returns either the scaled bitmap itself or a
 * new square bitmap with the scaled image drawn at its top-left. The size queries read the
 * DisplayMetrics obtained from the context at construction.
 */
package de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.LogFactory;
import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.thumbnails.BitmapGenerator;
import de.brilaro.lib.utils.thumbnails.GeneratorResult;

/**
 * Thumbnail which builds an image which is to be used for a fullscreen view on
 * the phone
 */
public class FullScreenViewThumbnail extends BitmapGenerator {
	public final static Bitmap.Config FORMAT = Bitmap.Config.ARGB_8888;

	private DisplayMetrics _displayMetrics;

	public FullScreenViewThumbnail(Context ctx) {
		_displayMetrics = ctx.getResources().getDisplayMetrics();
	}

	@Override
	public GeneratorResult generateBitmap(ManagedBitmap src,
			BitmapGenerator.GeneratorOptions options) {
		// The flag is computed once so the finally block unlocks exactly when this call locked.
		// When options is null, no lock is taken and every default applies.
		boolean useLock = options != null && options.processingLock != null;
		if (useLock) {
			options.processingLock.lock();
		}
		try {
			GeneratorResult res = new GeneratorResult();
			// A quadraticThumbnailSize of -1 means the size is unset. In that case the display
			// decides: on a 1080x1920 display the fallback edge is 1920.
			int size = options != null
					&& options.quadraticThumbnailSize != -1 ? options.quadraticThumbnailSize
					: getQuadraticThumbnailSize();
			ManagedBitmap bmap = scale(src, size, FORMAT);
			// In both branches realWidth and realHeight come from the scaled image, not from the
			// square. A consumer can use them to tell how much of a square result the picture
			// actually covers.
			if (options != null && options.noQuadratic) {
				res.getMetaInfo().realHeight = bmap.getHeight();
				res.getMetaInfo().realWidth = bmap.getWidth();
				res.setBitmap(bmap);
			} else {
				// draw the scaled image onto a square canvas
				ManagedBitmap thumb = WDYBitmapFactory
						.getBitmapFactory()
						.createBitmap(size, size, FORMAT,
								"FullScreenViewThumbnail.thumb");
				Canvas canvas = new Canvas(thumb.getBitmap());
				canvas.drawBitmap(bmap.getBitmap(), 0, 0, null);
				res.getMetaInfo().realHeight = bmap.getHeight();
				res.getMetaInfo().realWidth = bmap.getWidth();
				res.setBitmap(thumb);
				// The square result holds its own drawing of the pixels, so the intermediate
				// scaled bitmap can be freed. It is never freed when it is the caller's own source
				// object.
				if (bmap != src) {
					bmap.recycle();
				}
			}

			LogFactory.getRootLogger().d(
					getClass(),
					("created pic with" + bmap.getWidth()) + "x"
							+ bmap.getHeight() + "@" + bmap.getConfig());

			return res;
		} finally {
			if (useLock) {
				options.processingLock.unlock();
			}
		}
	}

	@Override
	public int getGeneratorType() {
		// Each generator here reports its own type value: 2 for the pic view, 3 here and 4 for the
		// low-res variant.
		return 3;
	}

	@Override
	public void getNeededSourceBitmapSize(IntPointer width, IntPointer height) {
		// The larger display side is requested for both dimensions. This matches
		// getQuadraticThumbnailSize, so the requested source agrees with the default square edge
		// used in generateBitmap.
		int size = Math.max(_displayMetrics.widthPixels,
				_displayMetrics.heightPixels);
		width.val = size;
		height.val = size;
	}

	@Override
	public int getQuadraticThumbnailSize() {
		int size = Math.max(_displayMetrics.widthPixels,
				_displayMetrics.heightPixels);

		return size;
	}

	@Override
	public Bitmap.Config getGeneratedBitmapConfig() {
		return FORMAT;
	}

	@Override
	public Bitmap.Config getSourceBitmapConfig() {
		return FORMAT;
	}

	@Override
	public boolean needsImmediateGeneration() {
		return false;
	}

	@Override
	public boolean needsHighQuality() {
		return true;
	}

	@Override
	public int getGeneratorVersion() {
		return 1;
	}
}
