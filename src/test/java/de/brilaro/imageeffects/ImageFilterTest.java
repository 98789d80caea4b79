/*
 * Tests the Grayscale filter on small premultiplied RGBA bitmaps. The helper loads the effect
 * class, gets the filter from the factory, fills its settings with the template's defaults and
 * runs it, and the tests compare raw pixel ints before and after. A last test checks that an
 * unknown id is refused.
 */
package de.brilaro.imageeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brilaro.wdg.filter.DefaultFilterSettings;
import com.brilaro.wdg.filter.FilterPropertyTemplate;

import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {

	@Test
	public void grayscaleFilterWeighsTheChannelsOfEachPixel() throws Exception {
		// 2x1 premultiplied RGBA: opaque red, half transparent blue
		IBitmap bmp = BitmapFactoryFactory.getFactory().create(2, 1, 0, 2);
		ByteBuffer pixels = bmp.lockData();
		pixels.putInt(0, 0xFF0000FF);
		pixels.putInt(4, 0x0000FF80);
		bmp.unlockData(pixels);
		grayscale(bmp);

		pixels = bmp.lockData();
		// 255 * 0.299 = 76 for red, 255 * 0.114 = 29 for blue; the last byte is kept
		assertEquals(0x4C4C4CFF, pixels.getInt(0));
		assertEquals(0x1D1D1D80, pixels.getInt(4));
		bmp.unlockData(pixels);
	}

	@Test
	public void grayscaleFilterReachesTheLastPixelOfALargerImage() throws Exception {
		// 4x4 premultiplied RGBA, all opaque red
		IBitmap bmp = BitmapFactoryFactory.getFactory().create(4, 4, 0, 2);
		ByteBuffer pixels = bmp.lockData();
		// 16 pixels at 4 bytes each; the last one starts at offset 60.
		for (int i = 0; i < 16; i++) {
			pixels.putInt(i * 4, 0xFF0000FF);
		}
		bmp.unlockData(pixels);
		grayscale(bmp);

		pixels = bmp.lockData();
		assertEquals(0x4C4C4CFF, pixels.getInt(0));
		// Offset 15 * 4 = 60 is the last pixel, so the filter must cover the whole 4x4 buffer, not
		// just the first row or pixel.
		assertEquals(0x4C4C4CFF, pixels.getInt(15 * 4));
		bmp.unlockData(pixels);
	}

	/** Runs the grayscale filter with its default weights on the bitmap. */
	private static void grayscale(IBitmap bmp) throws Exception {
		// Class.forName loads and initializes EffectGrayscale before the factory is asked for the
		// "Grayscale" id.
		Class.forName("de.brilaro.imageeffects.filters.EffectGrayscale");
		ImageFilter filter = ImageFilterFactory.createFilter("Grayscale");
		Image image = new Image(bmp);
		// Fails early if the filter refuses this bitmap's format, rather than running it anyway.
		assertTrue(filter.getSupportedFormats().isSupported(image));

		DefaultFilterSettings settings = new DefaultFilterSettings(filter.getId());
		// Every property of the template gets its default value, so the filter runs with its
		// default weights; the settings are keyed by the filter's id.
		for (FilterPropertyTemplate property : filter.getTemplate().values()) {
			settings.put(property.getName(), property.getDefaultValue());
		}
		filter.run(new Context(), settings, image);
	}

	@Test(expected = ImageFilterFactory.FilterException.class)
	public void unknownFilterIdIsRefused() {
		// An id with no filter behind it makes createFilter throw FilterException rather than
		// return null.
		ImageFilterFactory.createFilter("no-such-filter");
	}
}
