/*
 * Decodes image files into WDYBitmapBuffer objects through the native WDYGraphics library.
 * decodeFile first probes the source size with Android's BitmapFactory when a scale mode is set
 * and turns the scale into a fraction. It then reads the EXIF rotation in degrees, calls the
 * native decoder, and wraps the width, height and pixel buffer it returns.
 */
package de.brilaro.lib.graphics;

import android.graphics.BitmapFactory;

import de.brilaro.lib.api.android.APIAbstractionLayer;
import de.brilaro.lib.api.android.APIAbstractionLayer.ExifInterface;
import de.brilaro.lib.utils.DoublePointer;
import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is responsible for creating {@link WDYBitmapBuffer} instances
 * from other image resources
 */
public class WDYBitmapFactoryJNI implements WDYBitmapFactory
{

	private final static int ORIENTATION_NORMAL = 0;
	private final static int ORIENTATION_ROTATE_90 = 90;
	private final static int ORIENTATION_ROTATE_180 = 180;
	private final static int ORIENTATION_ROTATE_270 = 270;

	static
	{
		// Runs once at class initialization, before any native decodeFile call can be made.
		System.loadLibrary("WDYGraphics");
	}

	public void DisplayMessage(String strMessage)
	{
		Log.d(getClass(), strMessage);
	}

	/** Approximates val by a fraction num/denum with denum <= maxDenum using continued fractions */
	private void makeRational(double val, long maxDenum, IntPointer num, IntPointer denum, DoublePointer err)
	{
		long sign = 1;
		long m11, m22, m12, m21;
		if (val < 0)
		{
			sign = -1;
			val *= -1.0;
		}
		// m11/m21 hold the current convergent's numerator and denominator, and m12/m22 the
		// previous one's. For 0.75 the convergents are 0/1, 1/1 and 3/4, so the result is 3/4 with
		// err 0.
		m11 = m22 = 1;
		m12 = m21 = 0;
		double x = val;
		do
		{
			final long ai = (long) x;
			// Stops before the denominator would exceed maxDenum, so the last convergent that fits
			// is kept.
			if ((m21 * ai + m22) > maxDenum)
			{
				break;
			}
			long t = m11 * ai + m12;
			m12 = m11;
			m11 = t;
			t = m21 * ai + m22;
			m22 = m21;
			m21 = t;
			// An exact integer part ends the expansion, which avoids dividing by zero in the next
			// step.
			if (x == ai)
			{
				break;
			}
			x = 1 / (x - ai);
		} while (!(x > Integer.MAX_VALUE));
		num.val = (int) (m11 * sign);
		denum.val = (int) (m21);
		// err is measured on the magnitude, before the sign is applied.
		err.val = val - (double) m11 / m21;
	}

	@Override
	public WDYBitmapBuffer decodeFile(String srcFile, Options opts) throws IOException
	{
		IntPointer num = new IntPointer();
		IntPointer denum = new IntPointer();

		// The source size is probed first so that calculateSize can derive outScaleX. That scale
		// becomes a fraction with a denominator of at most 100, for example 0.5 gives 1/2, and the
		// native decoder receives it.
		if (opts.scaleMode != null)
		{
			final BitmapSize sz = new BitmapSize(0, 0);
			sz.outWidth = opts.scaleMode.x;
			sz.outHeight = opts.scaleMode.y;
			decodeSize(srcFile, sz);
			BitmapSize.calculateSize(sz, opts.scaleMode);
			makeRational(sz.outScaleX, 100, num, denum, new DoublePointer());
		} else
		{
			// A 1/1 fraction means the image is decoded at its full size.
			num.val = 1;
			denum.val = 1;
		}

		final int orientation = opts.exifAutoRotate ? getEXIFOrientation(srcFile) : ORIENTATION_NORMAL;

		final Object[] dc = decodeFile(srcFile, opts.colorspace, num.val, denum.val, orientation);
		if (dc == null)
			return null;

		// Indices 0 and 1 hold the boxed width and height, and index 2 holds the pixels.
		// createBitmapBuffer throws unless the capacity equals width*height*bytes per pixel.
		return WDYBitmapBuffer.createBitmapBuffer(((Integer) dc[0]).intValue(), ((Integer) dc[1]).intValue(), opts.colorspace, (ByteBuffer) dc[2]);
	}

	public int getEXIFOrientation(String fname)
	{
		int res = 0;
		try
		{
			// EXIF orientation values that are flips, undefined or unknown all fall to the default
			// and give 0. Any exception also gives 0, after a warning is logged.
			final int orientation = APIAbstractionLayer.getAPI().getExifInterface(fname).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			// EXIF orientation values: 1 normal, 3 rotate 180, 6 rotate 90, 8 rotate 270
			switch (orientation)
			{
				default:
				case ExifInterface.ORIENTATION_NORMAL:
					res = ORIENTATION_NORMAL;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					res = ORIENTATION_ROTATE_90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					res = ORIENTATION_ROTATE_180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					res = ORIENTATION_ROTATE_270;
					break;
			}
		} catch (Exception e)
		{
			Log.w(getClass(), "failed to load exif from ", fname);
		}
		return res;
	}

	@Override
	public void encodeFile(String dstFile, WDYBitmapBuffer buffer, CompressFormat compression, int quality) throws IOException
	{
	}

	@Override
	public void streamDecodeFile(String srcFile, String tempMappedFile, Options opts) throws IOException
	{
	}

	@Override
	public void streamEncodeFile(String tempMappedFile, String dstFile, CompressFormat compression, int quality) throws IOException
	{
	}

	@Override
	public WDYBitmapBuffer loadRAWFile(String tempMappedFile, RAWOption option) throws IOException
	{
		return null;
	}

	@Override
	public void allocateRAWFile(String tempMappedFile, int colorspace, int width, int height) throws IOException
	{
	}

	public final native Object[] decodeFile(String srcFile, int colorspace, int scaleNum, int scaleDenum, int orientation);

	/**
	 * The default JNI implementation does not support image size decoding
	 * without decoding, so use android way.
	 */
	@Override
	public void decodeSize(String file, BitmapSize size) throws IOException
	{
		// inJustDecodeBounds makes BitmapFactory read only the image bounds into
		// outWidth/outHeight, without decoding pixels.
		final BitmapFactory.Options dops = new BitmapFactory.Options();
		dops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, dops);
		// The source dimensions go into the in-fields, and decodeFile then passes them to
		// calculateSize.
		size. inHeight = dops.outHeight;
		size. inWidth = dops.outWidth;
	}
	
	@Override
	public boolean isFileStreamingSupported()
	{
		return false;
		
	}
}
