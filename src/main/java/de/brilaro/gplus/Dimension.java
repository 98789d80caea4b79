package de.brilaro.gplus;

import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * The size of an image file, read from its header.
 */
public class Dimension {
	private final int mWidth;
	private final int mHeight;

	private Dimension(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * With readOrientation, width and height are swapped for an image that its EXIF orientation
	 * turns by 90 or 270 degrees.
	 */
	public static Dimension decodeFromImage(String path, boolean readOrientation) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the header is read: no pixels are allocated, and decodeFile returns null.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// An unreadable file leaves the sizes at -1 and is reported as an IOException.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			throw new IOException("cannot read the size of " + path);
		}
		// A turn of 90 or 270 degrees puts the image on its side, so width and height trade
		// places.
		if (readOrientation && ImageOrientation.decodeFromImage(path).getDegree() % 180 != 0) {
			return new Dimension(opts.outHeight, opts.outWidth);
		}
		return new Dimension(opts.outWidth, opts.outHeight);
	}
}
