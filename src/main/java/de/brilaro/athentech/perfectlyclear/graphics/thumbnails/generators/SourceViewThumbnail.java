/*
 * Produces a small, randomized, rotated thumbnail with a bottom-right shadow by delegating to the
 * inherited createRotatedThumbnailRandomized. Its size and pixel parameters are derived from the
 * screen density.
 */
package de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.thumbnails.BitmapGenerator;
import de.brilaro.lib.utils.thumbnails.GeneratorResult;

public class SourceViewThumbnail extends RotatedThumbnail {

	private DisplayMetrics _dm;
	private final int THUMBNAIL_SIZE;
	private static final Bitmap.Config THUMBNAIL_TYPE = Bitmap.Config.ARGB_4444;

	public SourceViewThumbnail(Context ctx) {
		_dm = ctx.getResources().getDisplayMetrics();
		// 80dp converted to pixels and truncated by the cast; at density 1.5 this is 120px.
		THUMBNAIL_SIZE = (int) (80 * _dm.density);
	}

	@Override
	public GeneratorResult generateBitmap(ManagedBitmap src, BitmapGenerator.GeneratorOptions options) {
		// The pixel arguments scale with density the same way, giving 9, 3 and 3 at density 1.5,
		// while the 10 is passed unscaled.
		return createRotatedThumbnailRandomized(THUMBNAIL_SIZE, src, THUMBNAIL_TYPE, (int) (6 * _dm.density), (int) (2 * _dm.density), (int) (2 * _dm.density), 10,
				RotatedThumbnail.SHADOW_DIRECTION_BOTTOM_RIGHT);
	}

	@Override
	public int getGeneratorType() {
		return 1;
	}

	@Override
	public void getNeededSourceBitmapSize(IntPointer width, IntPointer height) {
		// Asks for a square source of THUMBNAIL_SIZE on each side.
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
		return 4;
	}

}
