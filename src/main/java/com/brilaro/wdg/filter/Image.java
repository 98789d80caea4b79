/*
 * Wraps a bitmap for filters: the constructor locks the bitmap's pixel data and records its size,
 * pixel format and byte order, and clear unlocks it again. Context uses equalsByFormat to decide
 * whether a temporary image can be reused.
 */
package com.brilaro.wdg.filter;

import com.brilaro.wdg.Endianness;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;

import java.nio.ByteBuffer;

/**
 * This is a Filter Image. It wraps an {@link IBitmap} whose pixel data stays
 * locked until {@link #clear()} is called.
 * 
 * 
 */
public class Image {
	private ByteBuffer pixels;
	private final int width, height;
	private final PixelFormat colorspace;
	private final Endianness endianness;
	private IBitmap bmp;

	public ByteBuffer getPixels() {
		return pixels;
	}

	Image(IBitmap bmp) {
		this.bmp = bmp;
		this.pixels = bmp.lockData();
		this.width = bmp.getWidth();
		this.height = bmp.getHeight();
		this.colorspace = bmp.getPixelFormat();
		// Endianness is read from the order of the locked buffer, not asked of the bitmap.
		this.endianness = Endianness.fromByteOrder(pixels.order());
	}

	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public PixelFormat getPixelFormat() {
		return colorspace;
	}

	public Endianness getEndianness() {
		return endianness;
	}

	public boolean equalsByFormat(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Image other = (Image) obj;
		if (colorspace != other.colorspace)
			return false;
		if (endianness != other.endianness)
			return false;
		if (height != other.height)
			return false;
		if (width != other.width)
			return false;
		return true;
	}
	

	
	/**
	 * After the first call the bitmap and pixels are null, so a second call does nothing, while
	 * size and format stay readable.
	 */
	void clear(){
		if (bmp != null){
			bmp.unlockData();
			bmp = null;
			pixels = null;
		}
		
	}
	
	public IBitmap getBitmap(){
		return bmp;
	}

	@Override
	public String toString() {
		return "Image [colorspace=" + colorspace + ", endianness=" + endianness
				+ "]";
	}
	
	

}
