/*
 * Turns the target buffer's alpha channel into a gray mask in place: each pixel's first three
 * bytes take the value of its fourth byte, and the fourth byte is set to 0xff. The work is done
 * row by row while the target is locked, and the source buffer and settings are not used.
 */
package de.brilaro.lib.ip.processors;

import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.ip.ImageProcessor;
import de.brilaro.lib.ip.ImageWorkerContext;
import de.brilaro.lib.ip.ImageWorkerSettings;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Copies the alpha channel into the color channels and makes every pixel opaque,
 * so the result can be used as a grayscale mask
 *
 */
public class ImageProcessorAlphaToGrayscale implements ImageProcessor<ImageWorkerSettings>
{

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
			ByteBuffer bb = targetBuffer.getPixels();
			int        bpp = targetBuffer.getBytesPerPixel();

			byte[] row = new byte[targetBuffer.getWidth() * bpp];


			// Row length is width times bytes per pixel, and a capacity that is not a whole number
			// of rows is rejected before any pixel is changed.
			if(bb.capacity() % row.length != 0)
				throw new RuntimeException("buffer size is strange");

			// Mark records where the row starts, so reset moves back there and put writes the
			// changed row over the bytes just read.
			while(bb.hasRemaining())
			{
				((Buffer) bb).mark();
				bb.get(row);

				for(int i = 0; i < row.length; i += bpp)
				{
					// Byte offset 3 is taken as alpha, so a pixel with alpha 0x80 becomes 0x80,
					// 0x80, 0x80, 0xff.
					byte alpha  = row[i + 3];
					row[i] = row[i+1] = row[i+2] =  alpha;
					row[i+3] = (byte) 0xff;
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
		return "Alpha as mask";
	}

	@Override
	public int getID()
	{
		return LibProcessors.IMAGEPROCESSOR_ALPHATOGRAYSCALE;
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
