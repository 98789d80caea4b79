/*
 * Builds a bitmap cache key for an image file from its decoded dimensions, a fixed ARGB_8888 type,
 * its absolute path, its last-modified time and a caller variant, so a changed file yields a
 * different key.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.DMABitmapFactory;
import de.brilaro.core.graphics.Dimension;
import de.brilaro.graphics.BitmapFactoryFactory;

import java.io.File;
import java.io.IOException;

public class KBitmapFile extends KBitmap {

	private static final long serialVersionUID = 1178501469770608228L;

	public KBitmapFile(File from, String variant) throws IOException {
		final Dimension dim = BitmapFactoryFactory.getInstance().getBitmapFactory().decodeBitmapSize(from.getAbsolutePath(), true);
		int width = dim.getWidth();
		int height = dim.getHeight();
		// The type is ARGB_8888 whatever format the file itself uses.
		int type = DMABitmapFactory.getType(Bitmap.Config.ARGB_8888);
		String absolutePath = from.getAbsolutePath();
		long timestamp = from.lastModified();

		this.width = width;
		this.height = height;
		this.type = type;

		// All parts are joined as decimal text and then turned to bytes for the key.
		updateKey(("" + width + height + type + absolutePath + timestamp + variant).getBytes());
	}
}
