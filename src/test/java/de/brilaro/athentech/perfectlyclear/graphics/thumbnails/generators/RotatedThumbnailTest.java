package de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.thumbnails.GeneratorResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotatedThumbnailTest {

	/**
	 * The thumbnail engine hands one decoded source to its generators in turn; one that needs no
	 * scaling must leave it to the next.
	 */
	@Test
	public void aSourceThatNeedsNoScalingStaysForTheNextGenerator() {
		PicViewThumbnail generator = new PicViewThumbnail(RuntimeEnvironment.getApplication());
		// 100 - 2 * 6 (white border) - 24 (rotation border) = 64, the source's long side
		ManagedBitmap src = WDYBitmapFactory.getBitmapFactory().createBitmap(64, 48, Bitmap.Config.ARGB_8888, "source");

		// 100 is the thumbnail size, 24 the rotation border and 6 the white border.
		GeneratorResult res = generator.createRotatedThumbnail(100, src, Bitmap.Config.ARGB_8888, 24, 6, 5, 0,
				RotatedThumbnail.SHADOW_DIRECTION_BOTTOM_RIGHT, false);

		// The generator needed no scaling, so it must not recycle the source; the next generator
		// still uses it.
		assertFalse(src.isRecycled());
		// The meta info reports the source's own width, unscaled.
		assertEquals(64, res.getMetaInfo().originalWidth);
	}
}
