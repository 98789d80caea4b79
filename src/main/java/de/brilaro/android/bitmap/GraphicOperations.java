/*
 * Runs native image operations (scaling, YUV conversion, blitting and colour effects) on IBitmap
 * pixel data from a shared library loaded once by the static initializer. Each public method locks
 * the source buffer, then the destination buffer, passes both with the dimensions to a native
 * routine and unlocks them in reverse order in finally blocks, so every lock is released even when
 * the native call throws. Several effects convert float UI amounts into the integer or float
 * ranges the native routines take, using transformValue and getGammaValue.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import de.brilaro.core.graphics.Rect;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;

/**
 * Native image algorithms from the Graphics library.
 * 
 */
public class GraphicOperations
{
	/**
	 * Records whether the library load succeeded; the native methods cannot be bound when this is
	 * false.
	 */
	private static final boolean LIB_AVAIL;

	static
	{
		boolean avail;

		// Throwable is caught, so a missing or broken library never fails class initialisation;
		// only later native calls fail.
		try
		{

			System.loadLibrary("Graphics");
			Log.w(SkiaBitmap.class,"GraphicOperations is ready");
			avail = true;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			Log.e(SkiaBitmap.class, e);
			avail = false;
			System.err.println("WARNING: GraphicOperations has no native library available, calling will crash");
		}
		LIB_AVAIL = avail;
	}


	/**
	 * Scales the given origin bitmap onto a new one of the given size.
	 * 
	 * @param fastScaling
	 *            currently ignored, a bilinear enlargement is always used
	 * @param useImmutable
	 *            true to back the result by an ARGB_8888 {@link Bitmap}, otherwise by a direct buffer
	 */
	public static WDYBitmapBuffer scale(WDYBitmapBuffer origin, int width, int height, boolean fastScaling,
			boolean useImmutable)
	{
		WDYBitmapBuffer result;
		// With useImmutable the result is always a 4-byte ARGB_8888 Bitmap, whatever the origin's
		// format.
		if (useImmutable)
		{
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			result = WDYBitmapBuffer.createBitmapBuffer(b);
		}
		else
		{
			int bpp = origin.getBytesPerPixel();
			// The buffer takes its size from the origin's bytes per pixel, e.g. 4 bytes at 100x50
			// gives 20000 bytes.
			int bufLen = bpp * width * height;
			JNINative.DirectBuffer buf = new JNINative.DirectBuffer(bufLen);

			result = WDYBitmapBuffer.createBitmapBuffer(width, height, origin.getColorSpace(), buf);
		}

		// fastScaling is passed on, but the overload below does not read it.
		scale(origin, result, fastScaling);

		return result;
	}
	
	public static void scale(IBitmap origin, IBitmap destination, boolean fastScaling)
	{
		// TODO use other algo to speed up bit-width
		if(origin.getBitsPerPixel()/8!=4)
		{
			throw new RuntimeException("can currently only process 8888 images");
		}
		
		// Origin is locked before destination and unlocked after it, so the locks nest.
		ByteBuffer data=origin.lockData();
		try
		{
			ByteBuffer dst=destination.lockData();
			try
			{
				m_bilinear_enlarge_8888(data, dst, origin.getWidth(),origin.getHeight(),destination.getWidth(),destination.getHeight());
			}
			finally
			{
				destination.unlockData(dst);
			}
		}
		finally
		{
			origin.unlockData(data);
		}
	}

	public static void YUV420P2_To_RGBA8888(IBitmap yuv420p2, IBitmap rgba8888)
	{
		// Source and destination must match in width and height, because only the source's size is
		// passed to the native routine. The pixel format of either side is not checked.
		if (yuv420p2.getWidth() != rgba8888.getWidth())
		{
			throw new IllegalArgumentException("src and dst width needs to be the same: " + yuv420p2.getWidth() + " vs "
					+ rgba8888.getWidth());
		}
		if (yuv420p2.getHeight() != rgba8888.getHeight())
		{
			throw new IllegalArgumentException("src and dst height needs to be the same: " + yuv420p2.getHeight()
					+ " vs " + rgba8888.getHeight());
		}

		ByteBuffer data = yuv420p2.lockData();
		try
		{
			ByteBuffer dst = rgba8888.lockData();
			try
			{
				YUV420P2ToRGBA8888(data, dst, yuv420p2.getWidth(), yuv420p2.getHeight());
			}
			finally
			{
				rgba8888.unlockData(dst);
			}
		}
		finally
		{
			yuv420p2.unlockData(data);
		}
	}

	/**
	 * Copies the given rectangle of pSrc into pDest at (pAtX, pAtY).
	 */
	public static synchronized void RGBA8888_blit(IBitmap pSrc, Rect pSrcRect, IBitmap pDest, int pAtX, int pAtY)
	{
		ByteBuffer src = pSrc.lockData();
		try
		{
			ByteBuffer dst = pDest.lockData();
			try
			{
				blit8888(
						src,dst,
						pSrc.getWidth(),pSrc.getHeight(),
						pDest.getWidth(),pDest.getHeight(),
						pAtX, pAtY,
						pSrcRect.left,
						pSrcRect.top,
						pSrcRect.right,
						pSrcRect.bottom);
			}
			finally
			{
				pDest.unlockData(dst);
			}
		}
		finally
		{
			pSrc.unlockData(src);
		}
	}

	/**
	 * Same size checks and locking as YUV420P2_To_RGBA8888, but calls the grayscale conversion.
	 */
	public static void YUV420P2_To_GrayscaleRGBA8888(IBitmap yuv420p2, IBitmap rgba8888)
	{
		if (yuv420p2.getWidth() != rgba8888.getWidth())
		{
			throw new IllegalArgumentException("src and dst width needs to be the same: " + yuv420p2.getWidth() + " vs "
					+ rgba8888.getWidth());
		}
		if (yuv420p2.getHeight() != rgba8888.getHeight())
		{
			throw new IllegalArgumentException("src and dst height needs to be the same: " + yuv420p2.getHeight()
					+ " vs " + rgba8888.getHeight());
		}

		ByteBuffer data = yuv420p2.lockData();
		try
		{
			ByteBuffer dst = rgba8888.lockData();
			try
			{
				YUV420P2ToGrayscaleRGBA8888(data, dst, yuv420p2.getWidth(), yuv420p2.getHeight());
			}
			finally
			{
				rgba8888.unlockData(dst);
			}

		}
		finally
		{
			yuv420p2.unlockData(data);
		}
	}

	/**
	 * Thin wrapper that only forwards its arguments to the native enlargement.
	 */
	private static void m_bilinear_enlarge_8888(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight,
			int dstWidth, int dstHeight)
	{
		bilinearEnlarge8888(src, dst, srcWidth, srcHeight, dstWidth, dstHeight);
	}

	private static native void bilinearEnlarge8888(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight,
			int dstWidth, int dstHeight);
	
	private static native void YUV420P2ToRGBA8888(ByteBuffer src, ByteBuffer dst, int width, int height);

	private static native void blit8888(ByteBuffer src, ByteBuffer dst,
			int srcWidth, int srcHeight, int dstWidth, int dstHeight,
			int dstX, int dstY,
			int srcRectLeft, int srcRectTop, int srcRectRight, int srcRectBottom);

	private static native void YUV420P2ToGrayscaleRGBA8888(ByteBuffer src, ByteBuffer dst, int width, int height);

	private static native void EffectsHUE(ByteBuffer src, ByteBuffer dst, int width, int height, float[] hue);

	private static native void EffectsGaussianBlur(ByteBuffer imgSrc, ByteBuffer imgDst, int iWidth, int iHeight,
			int hgr, int iDepth);

	private static native void EffectsGrayscale(ByteBuffer src, ByteBuffer dst, int width, int height, double r,
			double g, double b);

	private static native void EffectsSepia(ByteBuffer src, ByteBuffer dst, int width, int height, int quantityP);

	private static native void EffectsContrast(ByteBuffer src, ByteBuffer dst, int width, int height, float contrastP);

	private static native void EffectsBrightness(ByteBuffer src, ByteBuffer dst, int width, int height, int valueP);

	private static native void EffectsGammaCorrection(ByteBuffer src, ByteBuffer dst, int width, int height, float gammaP);

	private static native void EffectsSaturation(ByteBuffer src, ByteBuffer dst, int width, int height, float valueP);

	private static native void EffectsAutoContrast(ByteBuffer src, ByteBuffer dst, int width, int height, boolean hq);

	private static native void EffectsVignette(ByteBuffer src, ByteBuffer dst, int width, int height, float value);

	private static native void EffectsBoostUp(ByteBuffer src, ByteBuffer dst, int width, int height, int maxPixels,
			int sogradient, int radius);

	private static native RGB MeasureWhiteBalance(ByteBuffer src, int width, int height);

	private static native void EffectsWhiteBalance(ByteBuffer src, ByteBuffer dst, int width, int height, int r, int b,
			int g);

	private static native void EffectsDecreaseColorDepth(ByteBuffer src, ByteBuffer dst, int width, int height, int mbBitsP);

	private static native void EffectsSharpening(ByteBuffer src, ByteBuffer dst, int width, int height, double quantityP);

	private static native void EffectsEngraving(ByteBuffer imgSrc, ByteBuffer imgDst, int iWidth, int iHeight,
			int iStrength, int iAngle);

	private static native void EffectsTinyPlanet(ByteBuffer imgSrc, ByteBuffer imgDst, int iWidth, int iHeight,
			float lens, float angle);

	private static native void EffectsSnow(ByteBuffer imgSrc, ByteBuffer imgDst, int iWidth, int iHeight, int iMelt);

	// Utility
	private static float getGammaValue(float value)
	{
		// Maps an amount in 0..1 onto a gamma value: 0 gives 4.04, 0.5 gives (101 - 50) / 25 =
		// 2.04, and 1 gives 0.04.
		float wert = (101f - value * 100f) / 25f;

		return wert;
	}

	private static int transformValue(float oMaxP, float oMinP, float value)
	{
		// Scales value from a 0..oMinP range into 0..oMaxP and truncates toward zero, e.g. 256 *
		// 50 / 100 = 128. If oMinP is 0 the float result is infinite or NaN, which Java casts to
		// Integer.MAX_VALUE or 0.
		return (int) (oMaxP * value / oMinP);
	}

	public static void EFFECTS_Grayscale(IBitmap origin, IBitmap result, double r, double g, double b,
			boolean autocontrast)
	{
		ByteBuffer src = origin.lockData();
		try
		{
			ByteBuffer dst = result.lockData();
			try
			{
				EffectsGrayscale(src, dst, origin.getWidth(), origin.getHeight(), r, g, b);
				// Auto contrast runs in place on the destination, so it works on the grayscale
				// output, not on the origin.
				if (autocontrast)
				{
					EffectsAutoContrast(dst, dst, origin.getWidth(), origin.getHeight(), true);
				}
			}
			finally
			{
				result.unlockData(dst);
			}
		}
		finally
		{
			origin.unlockData(src);
		}
	}

	public static void EFFECTS_Sepia(IBitmap origin, IBitmap result, float adjustAmount, float adjustSource,
			float gammaAmount, float gammaSource, boolean gamma)
	{
		ByteBuffer src = origin.lockData();
		// Both values are taken from 0..1 to percent before scaling; adjustAmount 0.5 with
		// adjustSource 1 gives 256 * 50 / 100 = 128 sepia strength.
		adjustSource = adjustSource * 100f;
		adjustAmount = adjustAmount * 100f;
		try
		{
			ByteBuffer dst = result.lockData();
			try
			{
				int value = transformValue(256, adjustSource, adjustAmount);
				Log.d(GraphicOperations.class, "## EFFECTS_Sepia value:" + value);
				EffectsSepia(src, dst, origin.getWidth(), origin.getHeight(), value);
				if (gamma)
				{
					// Gamma correction reads and writes the destination, so it applies on top of
					// the sepia output.
					EffectsGammaCorrection(dst, dst, origin.getWidth(), origin.getHeight(), getGammaValue(gammaAmount));
				}
			}
			finally
			{
				result.unlockData(dst);
			}
		}
		finally
		{
			origin.unlockData(src);
		}
	}

	/**
	 * Applies the enabled adjustments one after another; if none is enabled the origin is copied into the result.
	 */
	public static void EFFECTS_TuneImage(IBitmap origin, IBitmap result, float brightnessAmount, boolean brightness,
			float contrastAmount, boolean contrast, float saturationAmount, float saturationSource,
			boolean saturation, float gammaAmount, boolean gamma, boolean contrastAuto)
	{
		ByteBuffer src = origin.lockData();
		try
		{
			ByteBuffer dst = result.lockData();
			try
			{
				int value = 0;
				// source starts as the origin buffer and is switched to dst after the first
				// applied effect. Later effects therefore chain in place on the destination, in
				// the order brightness, contrast, saturation, gamma.
				ByteBuffer source = src;
				boolean effect = false;
				if (brightness)
				{
					// Brightness goes to the native routine in percent, e.g. 0.3 becomes 30.
					value = (int) (brightnessAmount * 100f);
					EffectsBrightness(source, dst, origin.getWidth(), origin.getHeight(), value);
					source = dst;
					effect = true;
				}
				// Auto contrast takes precedence; the manual contrast amount is ignored whenever
				// contrastAuto is set.
				if (contrastAuto)
				{
					EffectsAutoContrast(source, dst, origin.getWidth(), origin.getHeight(), false);
					source = dst;
					effect = true;
				}
				else if (contrast)
				{
					EffectsContrast(source, dst, origin.getWidth(), origin.getHeight(), contrastAmount);
					source = dst;
					effect = true;
				}

				if (saturation)
				{
					// Gives a factor in 0..2 after dividing by 100: amount 0.5 with source 1 gives
					// 200 * 50 / 100 = 100, i.e. 1.0.
					value = transformValue(200, saturationSource * 100f, saturationAmount * 100f);
					EffectsSaturation(source, dst, origin.getWidth(), origin.getHeight(), value / 100f);
					source = dst;
					effect = true;
				}
				if (gamma)
				{
					EffectsGammaCorrection(source, dst, origin.getWidth(), origin.getHeight(), getGammaValue(gammaAmount));
					effect = true;
				}

				// With no effect enabled, dst has not been written, so the origin is copied into
				// the result while both buffers are still locked.
				if (!effect)
				{
					BitmapFactoryFactory.getInstance().getBitmapFactory().copy(origin, result);
				}
			}
			finally
			{
				result.unlockData(dst);
			}
		}
		finally
		{
			origin.unlockData(src);
		}
	}


	public static void EFFECTS_BoostUp(IBitmap origin, IBitmap result, float maxPixels, float sogradient, float radius)
	{
		ByteBuffer src = origin.lockData();
		try
		{
			ByteBuffer dst = result.lockData();
			try
			{
				// The float parameters are truncated toward zero, so fractional parts are lost,
				// e.g. a radius of 2.9 becomes 2.
				EffectsBoostUp(src, dst, origin.getWidth(), origin.getHeight(), (int) maxPixels, (int) sogradient,
						(int) radius);
			}
			finally
			{
				result.unlockData(dst);
			}
		}
		finally
		{
			origin.unlockData(src);
		}
	}

	public static void EFFECTS_Vignette(IBitmap origin, IBitmap result, float strength)
	{
		ByteBuffer src = origin.lockData();
		try
		{
			ByteBuffer dst = result.lockData();
			try
			{
				Log.d(GraphicOperations.class, "## EFFECTS_Vignette value:" + strength);
				// Strength goes to the native routine unchanged, with no scaling.
				EffectsVignette(src, dst, origin.getWidth(), origin.getHeight(), strength);
			}
			finally
			{
				result.unlockData(dst);
			}
		}
		finally
		{
			origin.unlockData(src);
		}
	}

	public static RGB EFFECTS_MeasureWhiteBalance(IBitmap origin)
	{
		// Only the origin is locked, because the native routine reads pixels and returns the
		// measured values as an RGB object.
		ByteBuffer src = origin.lockData();
		try
		{
			RGB rgb = MeasureWhiteBalance(src, origin.getWidth(), origin.getHeight());
			return rgb;
		}
		finally
		{
			origin.unlockData(src);
		}
	}

	public static void EFFECTS_WhiteBalance(IBitmap origin, IBitmap result, RGB measuredWhiteBalance)
	{
		// The measured RGB, usually from EFFECTS_MeasureWhiteBalance, supplies the three channel
		// values passed to the native correction.
		ByteBuffer src = origin.lockData();
		try
		{
			ByteBuffer dst = result.lockData();
			try
			{
				EffectsWhiteBalance(src, dst, origin.getWidth(), origin.getHeight(), measuredWhiteBalance.r,
						measuredWhiteBalance.g, measuredWhiteBalance.b);
			}
			finally
			{
				result.unlockData(dst);
			}
		}
		finally
		{
			origin.unlockData(src);
		}
	}

	public static void EFFECTS_HUE(IBitmap origin, IBitmap result, float hueAmount, float hueSource)
	{
		ByteBuffer src = origin.lockData();
		try
		{
			ByteBuffer dst = result.lockData();
			try
			{
				// Both values are truncated to whole percents before scaling into degrees: amount
				// 0.25 with source 1 gives 360 * 25 / 100 = 90.
				int hueSourceValue = (int) (hueSource * 100f);
				float hueValue = transformValue(360, hueSourceValue, (int) (hueAmount * 100f));
				Log.d(GraphicOperations.class, "## EFFECTS_HUE value:" + hueValue);

				ColorSpaceMatrix hueMat = new ColorSpaceMatrix();
				// The matrix is reset to identity first, so setHue applies the rotation from a
				// neutral colour transform.
				hueMat.identity();
				hueMat.setHue(hueValue);
				float[] matrix = hueMat.getMatrix();

				// The flattened colour matrix array is what the native routine applies to each
				// pixel.
				EffectsHUE(src, dst, origin.getWidth(), origin.getHeight(), matrix);
			}
			finally
			{
				result.unlockData(dst);
			}
		}
		finally
		{
			origin.unlockData(src);
		}
	}
	
}
