package com.athentech.imaging;

import java.nio.ByteBuffer;

/**
 * Stand-in for the vendor's native correction engine (a native library that can't be had here): a
 * small Java replacement of the three calls the app makes. It changes the pixels in place from the
 * parameters it is given: levels and exposure from the strength (chosen from the image statistics
 * when automatic strength is on), a grey-world tint, a contrast curve, vibrancy, skin tone and an
 * unsharp-mask sharpening. Pixels are 8 bit RGB(A) in byte order, alpha is left as it is. DCF and
 * light diffusion, which no preset of the app turns on, are not done.
 */
public class PerfectlyClearPro
{
	private static final int SUCCESS = 0;
	private static final int OUT_OF_MEMORY = -1;

	/** precalc layout: 256 ints of luminance counts, then the red, green and blue sums as longs */
	private static final int SUMS_OFFSET = 256 * 4;
	private static final int PRECALC_SIZE = SUMS_OFFSET + 3 * 8;

	/** the automatic strength aims the mean luminance at this value, raised by the aggressiveness */
	private static final int AUTO_TARGET_LUMA = 110;

	public ByteBuffer CalcImageParamDirectBuffer(int width, int height, int bytesPerPixel, int stride, int pixelFormat, ByteBuffer pixels)
	{
		int[] hist = new int[256];
		long[] sums = new long[3];
		for (int y = 0; y < height; y++)
		{
			int o = y * stride;
			for (int x = 0; x < width; x++, o += bytesPerPixel)
			{
				int r = pixels.get(o) & 0xff;
				int g = pixels.get(o + 1) & 0xff;
				int b = pixels.get(o + 2) & 0xff;
				hist[luma(r, g, b)]++;
				sums[0] += r;
				sums[1] += g;
				sums[2] += b;
			}
		}
		ByteBuffer precalc = ByteBuffer.allocateDirect(PRECALC_SIZE);
		for (int i = 0; i < 256; i++)
		{
			precalc.putInt(i * 4, hist[i]);
		}
		for (int c = 0; c < 3; c++)
		{
			precalc.putLong(SUMS_OFFSET + c * 8, sums[c]);
		}
		return precalc;
	}

	public int ApplyImageParamDirectBufferMT(int width, int height, int bytesPerPixel, int stride, int pixelFormat,
			ByteBuffer image, ByteBuffer precalc, float statRatio,
			int bTint, int tintMethod, float tintScale,
			int bVibrancy, int vibrancy,
			int bASS, int aggressiveness,
			int governor, ByteBuffer strength,
			int bContrast, float contrastScale, int contrastMode,
			int blackMode, int biasMode, float biasScale,
			int bSharpen, float sharpenScale,
			int bSkinTone, int skinToneMode, float skinToneScale,
			int bDCF, int dcfMode,
			int bLightDiffusion)
	{
		int[] str = { strength.get(0) & 0xff };
		int res = apply(width, height, bytesPerPixel, stride, image, precalc, bTint, tintScale, bVibrancy, vibrancy, bASS,
				aggressiveness, governor, str, bContrast, contrastScale, blackMode, biasMode, biasScale, bSharpen,
				sharpenScale, bSkinTone, skinToneScale);
		strength.put(0, (byte) str[0]);
		return res;
	}

	public int ApplyImageParamMTB(int width, int height, int bytesPerPixel, int stride, int pixelFormat,
			byte[] image, byte[] precalc, float statRatio,
			int bTint, int tintMethod, float tintScale,
			int bVibrancy, int vibrancy,
			int bASS, int aggressiveness,
			int governor, int[] strength,
			int bContrast, float contrastScale, int contrastMode,
			int blackMode, int biasMode, float biasScale,
			int bSharpen, float sharpenScale,
			int bSkinTone, int skinToneMode, float skinToneScale,
			int bDCF, int dcfMode,
			int bLightDiffusion)
	{
		return apply(width, height, bytesPerPixel, stride, ByteBuffer.wrap(image), ByteBuffer.wrap(precalc), bTint, tintScale,
				bVibrancy, vibrancy, bASS, aggressiveness, governor, strength, bContrast, contrastScale, blackMode, biasMode,
				biasScale, bSharpen, sharpenScale, bSkinTone, skinToneScale);
	}

	private int apply(int w, int h, int bpp, int stride, ByteBuffer image, ByteBuffer precalc,
			int bTint, float tintScale, int bVibrancy, int vibrancy, int bASS, int aggressiveness, int governor,
			int[] strength, int bContrast, float contrastScale, int blackMode, int biasMode, float biasScale,
			int bSharpen, float sharpenScale, int bSkinTone, float skinToneScale)
	{
		if (bpp < 3 || h <= 0 || image.capacity() < (h - 1) * stride + w * bpp || precalc == null || precalc.capacity() < PRECALC_SIZE)
		{
			return OUT_OF_MEMORY;
		}
		int[] hist = new int[256];
		long count = 0;
		for (int i = 0; i < 256; i++)
		{
			hist[i] = precalc.getInt(i * 4);
			count += hist[i];
		}
		if (count == 0)
		{
			return OUT_OF_MEMORY;
		}

		// levels and exposure
		if (bASS != 0)
		{
			strength[0] = automaticStrength(hist, count, aggressiveness, governor);
		}
		int str = strength[0];
		int black = str > 0 ? Math.min(blackMode, percentile(hist, count, 0.005f)) : 0;

		// grey-world tint from the image's mean colour
		float[] gain = { 1f, 1f, 1f };
		if (bTint != 0)
		{
			double grey = 0;
			double[] mean = new double[3];
			for (int c = 0; c < 3; c++)
			{
				mean[c] = Math.max(1.0, precalc.getLong(SUMS_OFFSET + c * 8) / (double) count);
				grey += mean[c] / 3;
			}
			float part = Math.min(1f, Math.max(0f, tintScale / 1.5f));
			for (int c = 0; c < 3; c++)
			{
				float g = (float) Math.max(0.5, Math.min(2.0, grey / mean[c]));
				gain[c] = 1f + (g - 1f) * part;
			}
		}

		int[][] lut = new int[3][256];
		boolean identity = true;
		for (int c = 0; c < 3; c++)
		{
			for (int i = 0; i < 256; i++)
			{
				float v = i;
				if (black > 0)
				{
					v = (v - black) * 255f / (255f - black);
				}
				if (str > 0)
				{
					v = 255f * (float) Math.pow(Math.max(0f, v) / 255f, 1.0 / (1.0 + str / 100.0));
					if (biasMode > 0)
					{
						// shifts the midtones up or down around a neutral bias of 0.5
						v += (biasScale - 0.5f) * 16f * biasMode * (float) Math.sin(Math.PI * Math.max(0f, Math.min(255f, v)) / 255.0);
					}
				}
				v *= gain[c];
				if (bContrast != 0)
				{
					float cv = Math.max(0f, Math.min(255f, v));
					float s = 255f * (0.5f - 0.5f * (float) Math.cos(Math.PI * cv / 255.0));
					v = cv + contrastScale * 0.5f * (s - cv);
				}
				lut[c][i] = clamp(Math.round(v));
				identity &= lut[c][i] == i;
			}
		}

		float vib = bVibrancy != 0 ? vibrancy / 49f * 0.8f : 0f;
		float skin = bSkinTone != 0 ? Math.max(0f, Math.min(1f, skinToneScale)) * 0.3f : 0f;
		if (!identity || vib > 0 || skin > 0)
		{
			for (int y = 0; y < h; y++)
			{
				int o = y * stride;
				for (int x = 0; x < w; x++, o += bpp)
				{
					int r = lut[0][image.get(o) & 0xff];
					int g = lut[1][image.get(o + 1) & 0xff];
					int b = lut[2][image.get(o + 2) & 0xff];
					if (vib > 0)
					{
						int l = luma(r, g, b);
						float sat = (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b))) / 255f;
						float k = 1f + vib * (1f - sat);
						r = clamp(Math.round(l + (r - l) * k));
						g = clamp(Math.round(l + (g - l) * k));
						b = clamp(Math.round(l + (b - l) * k));
					}
					if (skin > 0)
					{
						// chroma of skin lies in a known box; it is pulled towards a pleasant skin chroma
						float yy = 0.299f * r + 0.587f * g + 0.114f * b;
						float cb = 128f - 0.168736f * r - 0.331264f * g + 0.5f * b;
						float cr = 128f + 0.5f * r - 0.418688f * g - 0.081312f * b;
						if (cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173)
						{
							cb += (108f - cb) * skin;
							cr += (150f - cr) * skin;
							r = clamp(Math.round(yy + 1.402f * (cr - 128f)));
							g = clamp(Math.round(yy - 0.344136f * (cb - 128f) - 0.714136f * (cr - 128f)));
							b = clamp(Math.round(yy + 1.772f * (cb - 128f)));
						}
					}
					image.put(o, (byte) r);
					image.put(o + 1, (byte) g);
					image.put(o + 2, (byte) b);
				}
			}
		}

		if (bSharpen != 0 && sharpenScale > 0)
		{
			sharpen(image, w, h, bpp, stride, sharpenScale * 0.6f);
		}
		return SUCCESS;
	}

	/**
	 * Unsharp mask with a 3x3 box blur; the blur reads rows saved before they were sharpened.
	 */
	private void sharpen(ByteBuffer image, int w, int h, int bpp, int stride, float amount)
	{
		byte[] prev = new byte[w * bpp];
		byte[] cur = new byte[w * bpp];
		byte[] next = new byte[w * bpp];
		readRow(image, 0, stride, cur);
		System.arraycopy(cur, 0, prev, 0, cur.length);
		for (int y = 0; y < h; y++)
		{
			if (y + 1 < h)
			{
				readRow(image, y + 1, stride, next);
			}
			else
			{
				System.arraycopy(cur, 0, next, 0, cur.length);
			}
			int o = y * stride;
			for (int x = 0; x < w; x++, o += bpp)
			{
				int xl = Math.max(0, x - 1) * bpp;
				int xr = Math.min(w - 1, x + 1) * bpp;
				int xc = x * bpp;
				for (int c = 0; c < 3; c++)
				{
					int sum = (prev[xl + c] & 0xff) + (prev[xc + c] & 0xff) + (prev[xr + c] & 0xff)
							+ (cur[xl + c] & 0xff) + (cur[xc + c] & 0xff) + (cur[xr + c] & 0xff)
							+ (next[xl + c] & 0xff) + (next[xc + c] & 0xff) + (next[xr + c] & 0xff);
					int v = cur[xc + c] & 0xff;
					image.put(o + c, (byte) clamp(Math.round(v + amount * (v - sum / 9f))));
				}
			}
			byte[] t = prev;
			prev = cur;
			cur = next;
			next = t;
		}
	}

	private static void readRow(ByteBuffer image, int y, int stride, byte[] row)
	{
		int o = y * stride;
		for (int i = 0; i < row.length; i++)
		{
			row[i] = image.get(o + i);
		}
	}

	/**
	 * The smallest strength (0..150) whose exposure curve lifts the mean luminance to the target,
	 * limited by the governor (100 allows 75, 200 the full range).
	 */
	private static int automaticStrength(int[] hist, long count, int aggressiveness, int governor)
	{
		int target = AUTO_TARGET_LUMA + 10 * aggressiveness;
		int max = Math.max(0, Math.min(150, governor * 3 / 4));
		for (int s = 0; s <= max; s++)
		{
			double gamma = 1.0 / (1.0 + s / 100.0);
			double sum = 0;
			for (int i = 0; i < 256; i++)
			{
				if (hist[i] != 0)
				{
					sum += hist[i] * 255.0 * Math.pow(i / 255.0, gamma);
				}
			}
			if (sum / count >= target)
			{
				return s;
			}
		}
		return max;
	}

	private static int percentile(int[] hist, long count, float p)
	{
		long limit = (long) (count * p);
		long seen = 0;
		for (int i = 0; i < 256; i++)
		{
			seen += hist[i];
			if (seen > limit)
			{
				return i;
			}
		}
		return 255;
	}

	private static int luma(int r, int g, int b)
	{
		return (r * 77 + g * 150 + b * 29) >> 8;
	}

	private static int clamp(int v)
	{
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
