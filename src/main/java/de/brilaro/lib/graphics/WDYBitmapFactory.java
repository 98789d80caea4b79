/*
 * Declares how image files are decoded into WDYBitmapBuffer objects and encoded from them, either
 * directly or through a temporary mapped file, and how RAW files are allocated and loaded. Options
 * carries the target color space, an optional scale mode, EXIF auto-rotation and a buffer.
 * RAWHeader reads and writes the three-int header of a RAW file.
 */
package de.brilaro.lib.graphics;

import de.brilaro.lib.io.nfs.Externalizable;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface WDYBitmapFactory
{

	static enum CompressFormat
	{
      JPEG_JCS_RGB, JPEG_JCS_GRAYSCALE, RAW, PNG;
	}

   static enum RAWOption
   {
      BUFFER, MMAP_READ, MMAP_READWRITE;
   }
   
   static class RAWHeader implements Externalizable<ByteBuffer, ByteBuffer>
   {
	   /**
	    * Twelve bytes, four for each int that write puts and read gets, in the same order:
	    * colorspace, width, height.
	    */
	   public final static int HEADERSIZE = 4 * 3;
	   public int colorspace;
	   public int width;
	   public int height;
	   
	   public void read(ByteBuffer in) throws IOException
	   {
		   colorspace = in.getInt();
		   width = in.getInt();
		   height = in.getInt();
	   }

	   public void write(ByteBuffer out) throws IOException
	   {
		   out.putInt(colorspace);
		   out.putInt(width);
		   out.putInt(height);
		}
   }

	static class Options
	{
		/**
		 * Defaults to premultiplied RGBA with 4 bytes per pixel, and auto-rotation is on by
		 * default.
		 */
		public int colorspace = WDYBitmapBuffer.CS_PRE_RGBA_8888;
		public BitmapScaleOptions scaleMode;
		public boolean exifAutoRotate = true;
		public WDYBitmapBuffer buffer;
	}


	WDYBitmapBuffer decodeFile(String srcFile, Options opts) throws IOException;

	void encodeFile(String dstFile, WDYBitmapBuffer buffer, CompressFormat compression, int quality) throws IOException;

	void streamDecodeFile(String srcFile, String tempMappedFile, Options opts) throws IOException;

	void streamEncodeFile(String tempMappedFile, String dstFile, CompressFormat compression, int quality) throws IOException;

	WDYBitmapBuffer loadRAWFile(String tempMappedFile, RAWOption option) throws IOException;

	void allocateRAWFile(String tempMappedFile, int colorspace, int width, int height) throws IOException;

	void decodeSize(String srcFile, BitmapSize size) throws IOException;

	boolean isFileStreamingSupported();

}
