package de.brilaro.imageeffects;

import com.brilaro.wdg.Endianness;

import de.brilaro.graphics.IBitmap;

/**
 * A bitmap as a filter sees it: its colour space and the byte order of its pixel buffer.
 */
public class Image {
	private final IBitmap bmp;

	public Image(IBitmap bmp) {
		this.bmp = bmp;
	}

	public IBitmap getBitmap() {
		return bmp;
	}

	public IBitmap.Colorspace getColorspace() {
		return IBitmap.Colorspace.fromInt(bmp.getColorSpace());
	}

	public Endianness getEndianness() {
		// The byte order can only be read from the locked buffer. The finally unlocks it even if
		// the conversion throws.
		java.nio.ByteBuffer pixels = bmp.lockData();
		try {
			return Endianness.fromByteOrder(pixels.order());
		} finally {
			bmp.unlockData(pixels);
		}
	}
}
