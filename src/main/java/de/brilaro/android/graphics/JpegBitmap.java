/*
 * Wraps a native JPEG library that reads, draws and writes bitmaps through file paths. The stream
 * form of writeAlpha accepts only ARGB_8888 bitmaps and has the native side write a fixed
 * temporary file on external storage. It then copies that file to the given stream in 4096-byte
 * chunks and deletes it. Being synchronized keeps concurrent callers from sharing that one
 * temporary file; the native result code is returned unchanged.
 */
package de.brilaro.android.graphics;

import android.graphics.Bitmap;
import android.os.Environment;

import de.brilaro.lib.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class JpegBitmap {

	static {
		System.loadLibrary("WDYGraphics");
	}

	public static native int read(String file);

	public static native void draw(Bitmap bmp);

	public static native int readdrawsuperfast(String file, Bitmap bmp);

	public static native int writeAlpha(String file, Bitmap bmp, int quality);

	public static native void release();

	public static synchronized int writeAlpha(OutputStream out, Bitmap bmp, int quality) throws IOException {
		if (bmp == null || bmp.getConfig() != Bitmap.Config.ARGB_8888) {
			throw new IllegalArgumentException("bitmap must be of 8888");
		}
		File cacheFolder = Environment.getExternalStorageDirectory();
		if (!cacheFolder.exists()) {
			throw new FileNotFoundException("cache does not exist: " + cacheFolder);
		}
		File f = new File(cacheFolder, "8bitmap_alpha_tmp.jpg");

		if (!FileUtils.canWrite(f)) {
			throw new IOException("need write access to " + f);
		}
		int r;
		try {
			r = writeAlpha(f.getAbsolutePath(), bmp, quality);

			FileInputStream fis = new FileInputStream(f);
			try {
				byte[] buffer = new byte[4096];
				int bytesTmp;
				while ((bytesTmp = fis.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesTmp);
				}
			} finally {
				fis.close();
			}
		} finally {
			// Runs even when the native write or the copy throws, so the temporary file is removed
			// in every case.
			f.delete();
		}
		return r;

	}
}
