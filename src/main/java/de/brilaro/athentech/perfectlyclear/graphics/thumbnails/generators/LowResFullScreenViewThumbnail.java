/*
 * Follows the same flow as the full-screen generator but targets a quarter of the display
 * resolution. generateBitmap locks the optional processing lock and scales the source to the
 * requested or default edge. It returns either the scaled image or a square canvas holding that
 * image at the top-left. Both the default edge and the needed source size come from the
 * DisplayMetrics read at construction, with each side divided by four.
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
 * Fullscreen view thumbnail at a quarter of the screen resolution
 */
public class LowResFullScreenViewThumbnail extends BitmapGenerator {

	public final static Bitmap.Config FORMAT = Bitmap.Config.ARGB_8888;

	private DisplayMetrics _displayMetrics;

	public LowResFullScreenViewThumbnail(Context ctx) {
		_displayMetrics = ctx.getResources().getDisplayMetrics();
	}

	@Override
	public GeneratorResult generateBitmap(ManagedBitmap src,
			BitmapGenerator.GeneratorOptions options) {
		// Deciding once whether to lock keeps lock and unlock paired. A null options object skips
		// locking and uses the default edge.
		boolean useLock = options != null && options.processingLock != null;
		if (useLock) {
			options.processingLock.lock();
		}
		try {
			GeneratorResult res = new GeneratorResult();
			// As in the full-screen generator, -1 marks an unset size in the options.
			int size = options != null
					&& options.quadraticThumbnailSize != -1 ? options.quadraticThumbnailSize
					: getQuadraticThumbnailSize();
			ManagedBitmap bmap = scale(src, size, FORMAT);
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
				// Only an intermediate bitmap distinct from the caller's source is recycled. The
				// square thumb already contains its pixels.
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
		// This value is distinct from the 2 and 3 returned by the other generators in this
		// package.
		return 4;
	}

	@Override
	public void getNeededSourceBitmapSize(IntPointer width, IntPointer height) {
		// Each side is divided before the maximum is taken, with integer truncation. A 1080x1920
		// display gives max(270, 480) = 480, and a 1081-pixel side still gives 270.
		int size = Math.max(_displayMetrics.widthPixels / 4,
				_displayMetrics.heightPixels / 4);
		width.val = size;
		height.val = size;
	}

	@Override
	public int getQuadraticThumbnailSize() {
		int size = Math.max(_displayMetrics.widthPixels / 4,
				_displayMetrics.heightPixels / 4);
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
