/*
 * Loads a Bitmap for a file name from a virtual image file provider under given options.
 */
package de.brilaro.lib.utils.thumbnails;

import android.graphics.Bitmap;

import de.brilaro.lib.utils.thumbnails.vfs.IVirtualImageFileProvider;

public interface BitmapLoader {

	public Bitmap loadBitmap(IVirtualImageFileProvider vfsref, String fname, BitmapLoaderOptions options);
}
