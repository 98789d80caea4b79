/*
 * Makes tilted, white-framed picture thumbnails with a bottom-right shadow. It hands
 * density-scaled measurements to the randomized path of RotatedThumbnail. The square edge is fixed
 * at construction and reported as both the needed source size and the thumbnail size.
 */
package de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.thumbnails.BitmapGenerator;
import de.brilaro.lib.utils.thumbnails.GeneratorResult;

public class PicViewThumbnail extends RotatedThumbnail {

	private static final Bitmap.Config THUMBNAIL_TYPE = Bitmap.Config.ARGB_8888;

	private final int THUMBNAIL_SIZE;

	private DisplayMetrics _dm;

	public PicViewThumbnail(Context ctx) {
		_dm = ctx.getResources().getDisplayMetrics();
		// The edge is 220 density-independent units. At density 2.0 this is 440 pixels, and at 1.5
		// it is 330 after truncation.
		THUMBNAIL_SIZE = (int) (220 * _dm.density);
	}

	@Override
	public GeneratorResult generateBitmap(ManagedBitmap src,
			BitmapGenerator.GeneratorOptions options) {
		// At density 2.0 this passes a 48-pixel rotation margin, a 12-pixel white border, a
		// 10-pixel shadow and at most 7 degrees of tilt.
		return createRotatedThumbnailRandomized(THUMBNAIL_SIZE, src,
				THUMBNAIL_TYPE, (int) (24 * _dm.density), (int) (6 * _dm.density),
				(int) (5 * _dm.density), 7, RotatedThumbnail.SHADOW_DIRECTION_BOTTOM_RIGHT);
	}

	@Override
	public int getGeneratorType() {
		return 2;
	}

	@Override
	public void getNeededSourceBitmapSize(IntPointer width, IntPointer height) {
		width.val = THUMBNAIL_SIZE;
		height.val = THUMBNAIL_SIZE;
	}

	@Override
	public int getQuadraticThumbnailSize() {
		return THUMBNAIL_SIZE;
	}

	@Override
	public Bitmap.Config getGeneratedBitmapConfig() {
		return THUMBNAIL_TYPE;
	}

	@Override
	public int getGeneratorVersion() {
		return 1;
	}
}
