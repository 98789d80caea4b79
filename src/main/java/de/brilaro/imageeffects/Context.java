package de.brilaro.imageeffects;

import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.IBitmapFactory;

/**
 * Holds one reusable scratch image for a filter run.
 */
public class Context {
	private Image tmp;

	/**
	 * A scratch image holding a copy of the pixels of "other". It is reused while it has the
	 * same size and colour space and made anew otherwise; a filter may write to it.
	 */
	public Image copy(Image other) {
		IBitmapFactory factory = BitmapFactoryFactory.getFactory();
		IBitmap src = other.getBitmap();
		// The scratch bitmap is reused only while width, height and colour space all match. On any
		// change the old one is destroyed before its replacement is made, so at most one is held.
		if (tmp == null || tmp.getBitmap().getWidth() != src.getWidth() || tmp.getBitmap().getHeight() != src.getHeight()
				|| tmp.getBitmap().getColorSpace() != src.getColorSpace()) {
			if (tmp != null) {
				tmp.getBitmap().destroy();
			}
			tmp = new Image(factory.create(src.getWidth(), src.getHeight(), src.getColorSpace(), src.getDataSource()));
		}
		// This copy also runs on reuse, so the scratch image always starts from the current pixels
		// of "other".
		factory.copy(src, tmp.getBitmap());
		return tmp;
	}
}
