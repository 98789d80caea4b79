/*
 * Combines two images: each output pixel keeps the red, green and blue of the source buffer and
 * takes its alpha from the mask buffer given to the constructor. The target, mask and source are
 * locked in that order and unlocked in reverse through nested finally blocks, so each lock is
 * released even when a check throws. Pixels are handled as packed ARGB ints one row at a time
 * through getRow and putRow. The target must match the mask in size and pixel format and use four
 * bytes per pixel.
 */
package de.brilaro.lib.ip.processors;

import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.ip.ImageProcessor;
import de.brilaro.lib.ip.ImageWorkerContext;
import de.brilaro.lib.ip.ImageWorkerSettings;

import java.io.IOException;

/**
 * Uses the mask as an alpha channel mask in order to use it as mask for a further processing steppes
 *
 */
public class ImageProcessorRemoveAlpha implements ImageProcessor<ImageWorkerSettings>
{

	/**
	 * Supplies the alpha values; it is fixed at construction and is only locked while run works.
	 */
	private WDYBitmapBuffer mMaskBuffer;


	public ImageProcessorRemoveAlpha(final WDYBitmapBuffer maskBuffer)
	{
		mMaskBuffer = maskBuffer;
	}


	@Override
	public void onCreate(ImageWorkerContext context) throws IOException
	{

	}

	@Override
	public void setSettings(ImageWorkerSettings settings)
	{

	}



	@Override
	public int run(ImageWorkerContext context, final WDYBitmapBuffer sourceBuffer, final WDYBitmapBuffer targetBuffer)
	{
		targetBuffer.lockPixels();
		try
		{
			mMaskBuffer.lockPixels();
			try
			{
				sourceBuffer.lockPixels();

				try
				{

					if(mMaskBuffer.getBytesPerPixel() != targetBuffer.getBytesPerPixel() ||
							mMaskBuffer.getWidth() != targetBuffer.getWidth() ||
							mMaskBuffer.getHeight() != targetBuffer.getHeight())
					{
						throw new IllegalArgumentException("the buffer specs of mask and targetbuffer are not compatible");
					}

					int bpp = targetBuffer.getBytesPerPixel();
					int[] src = new int[targetBuffer.getWidth()];
					int[] dst = new int[targetBuffer.getWidth()];
					int[] maskLine = new int[targetBuffer.getWidth()];




					if(bpp != 4)
						throw new IllegalArgumentException("only argb8888 supported");


					for(int i = 0; i < targetBuffer.getHeight(); i++)
					{
						sourceBuffer.getRow(src,i);
						mMaskBuffer.getRow(maskLine,i);

						for(int col = 0;col < maskLine.length;col++)
						{
							int cm = maskLine[col];
							int c = src[col];
							// extract components
							int a = cm >>> 24;
							int r = (c >> 16) & 0xff;
							int g = (c >> 8) & 0xff;
							int b = (c) & 0xff;

							dst[col] = a << 24  |r << 16 | g << 8 | b;
						}

						targetBuffer.putRow(dst,i);
					}



				}
				finally
				{
					sourceBuffer.unlockPixels();
				}
			}
			finally
			{
				mMaskBuffer.unlockPixels();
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
		return false;
	}

	@Override
	public int getVersionNumber()
	{
		return 1;
	}

	@Override
	public String getName()
	{
		return "alphakiller";
	}

	@Override
	public int getID()
	{
		return LibProcessors.IMAGEPROCESSOR_REMOVEALPHA;
	}

	@Override
	public ImageWorkerSettings getSettings()
	{
		return null;
	}

	@Override
	public void onDestroy(ImageWorkerContext context) throws IOException
	{

	}
}
