/*
 * Maps the EXIF orientation tag of an image file onto one of four rotations, each with its angle
 * in degrees.
 */
package de.brilaro.gplus;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * The rotation an image's EXIF orientation tag asks for.
 */
public enum ImageOrientation {
	NORMAL(0), ROTATE_90(90), ROTATE_180(180), ROTATE_270(270);

	private final int mDegree;

	ImageOrientation(int degree) {
		mDegree = degree;
	}

	public int getDegree() {
		return mDegree;
	}

	public static ImageOrientation decodeFromImage(File file) throws IOException {
		return decodeFromImage(file.getAbsolutePath());
	}

	public static ImageOrientation decodeFromImage(String path) throws IOException {
		// A missing tag reads as normal. Every other value, including the mirrored and transposed
		// orientations, falls through to NORMAL, so only pure 90, 180 and 270 degree turns are
		// reported.
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return ROTATE_90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return ROTATE_180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return ROTATE_270;
			default:
				return NORMAL;
		}
	}
}
