/*
 * Turns a file into a Bitmap, reporting read failures as IOException.
 */
package de.brilaro.lib.graphics;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

public interface BitmapProvider {
	public Bitmap getBitmap(File f) throws IOException;
}
