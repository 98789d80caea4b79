/*
 * Recolors the target buffer in place to a single hue. Each pixel's first three bytes are read as
 * red, green and blue, converted to HSV, given the configured hue and a divided saturation, and
 * written back, while any further bytes are left unchanged. setSettings turns the integer settings
 * into the fields that run uses. onCreate installs default settings, so run has values even when
 * setSettings is never called.
 */
package de.brilaro.lib.ip.processors;

import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.io.nfs.KInt;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.impl.HCMD5;
import de.brilaro.lib.ip.ImageProcessor;
import de.brilaro.lib.ip.ImageWorkerContext;
import de.brilaro.lib.ip.ImageWorkerSettings;
import de.brilaro.lib.utils.Color;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Transforms the picture into a monoton color pictures by
 * manipulating the singleton hue channel
 *
 */
public class ImageProcessorHSVColoring implements ImageProcessor<ImageProcessorHSVColoring.HSVSettings>
{

	private float      mHue;
	private float      mSaturationFactor;
	private HSVSettings mSettings;


	@Override
	public void onCreate(ImageWorkerContext context) throws IOException
	{
		setSettings(new HSVSettings());
	}

	@Override
	public void setSettings(HSVSettings settings)
	{
		mSettings = settings;
		// Degrees are scaled to a fraction of a full turn, so 180 gives 0.5, and this value
		// replaces the hue of every pixel in run.
		mHue = settings.hue / 360.0f;
		// A factor of 0 is replaced by 1, so the division in run is never by zero; 1 leaves
		// saturation as it is and 2 halves it.
		mSaturationFactor = settings.saturationFactor == 0 ? 1.0f : settings.saturationFactor;
	}

	@Override
	public int run(ImageWorkerContext context, final WDYBitmapBuffer sourceBuffer, final WDYBitmapBuffer targetBuffer)
	{

		targetBuffer.lockPixels();
		try
		{
			ByteBuffer bb = targetBuffer.getPixels();
			int        bpp = targetBuffer.getBytesPerPixel();

			byte[] row = new byte[targetBuffer.getWidth() * bpp];


			if(bb.capacity() % row.length != 0)
				throw new RuntimeException("buffer size is strange");

			// One hsv array is reused for every pixel instead of being allocated in the inner
			// loop.
			float[] hsv = new float[3];
			while(bb.hasRemaining())
			{
				((Buffer) bb).mark();
				bb.get(row);

				for(int i = 0; i < row.length; i += bpp)
				{
					// Masking with 0xff turns the signed bytes into 0..255, so byte -1 becomes
					// 255.
					int or = row[i] & 0xff;
					int og = row[i+1] & 0xff;
					int ob = row[i+2] & 0xff;

					Color.RGBToHSV(or,og,ob,hsv);
					hsv[0] = mHue;
					hsv[1] = hsv[1] / mSaturationFactor;

					int c = Color.HSVToRGB(hsv);
					// The packed color from HSVToRGB holds red in bits 16 to 23, green in bits 8
					// to 15 and blue in bits 0 to 7.
					row[i] = (byte) ((c >> 16) & 0xff);
					row[i+1] = (byte) ((c >> 8) & 0xff);
					row[i+2] = (byte) ((c) & 0xff);

				}

				((Buffer) bb).reset();
				bb.put(row);
			}
		}
		finally
		{
			targetBuffer.unlockPixels();
		}

		return SUCCESS;
	}

	@Override
	public boolean needsTargetBufferAsSource()
	{
		return true;
	}

	@Override
	public int getVersionNumber()
	{
		return 1;
	}

	@Override
	public String getName()
	{
		return "HSV Coloring";
	}

	@Override
	public int getID()
	{
		return LibProcessors.IMAGEPROCESSOR_HSVCOLORING;
	}

	@Override
	public HSVSettings getSettings()
	{
		return mSettings;
	}

	@Override
	public void onDestroy(ImageWorkerContext context) throws IOException
	{

	}



	public static class HSVSettings implements ImageWorkerSettings
	{
		public int hue = 0; //0-360
		public int saturationFactor = 1; // > 1;

		@Override
		public String getName()
		{
			return "HSVSettings";
		}

		@Override
		public HSVSettings copy()
		{
			HSVSettings c = new HSVSettings();
			c.hue = hue;
			c.saturationFactor = saturationFactor;
			return c;
		}

		@Override
		public Key getHash()
		{
			// Both fields go into the hash, so settings with equal hue and factor give equal keys
			// and a change to either gives a new key.
			return new HCMD5(new KInt(hue), new KInt(saturationFactor));
		}
	}
}
