package de.brilaro.doc;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.ip.ImageProcessor;
import de.brilaro.lib.ip.ImageWorkerContext;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The face beautifier of the portrait correction pack. It works in place on RGB(A) bytes: skin
 * smoothing blurs the pixels of skin colour, while eyes enhancement, eyes enlargement and teeth
 * whitening work around the eyes and the mouth of the faces the platform's face detector finds.
 */
public class IP_FaceBeautifier implements ImageProcessor<IP_FaceBeautifierSettings>
{
	public static final int IMAGEPROCESSOR_FACEBEAUTIFIER = 54844616;

	private static final int MAX_FACES = 4;
	/** faces are searched on a copy whose longer side is at most this many pixels */
	private static final int DETECT_SIZE = 320;

	private IP_FaceBeautifierSettings mSettings = new IP_FaceBeautifierSettings();

	@Override
	public int getID()
	{
		return IMAGEPROCESSOR_FACEBEAUTIFIER;
	}

	@Override
	public String getName()
	{
		return "FaceBeautifier";
	}

	@Override
	public IP_FaceBeautifierSettings getSettings()
	{
		return mSettings;
	}

	@Override
	public void setSettings(IP_FaceBeautifierSettings settings)
	{
		mSettings = settings;
	}

	@Override
	public int getVersionNumber()
	{
		return 1;
	}

	@Override
	public boolean needsTargetBufferAsSource()
	{
		// Reads and writes only targetBuffer; run never touches originalBuffer.
		return true;
	}

	@Override
	public void onCreate(ImageWorkerContext context) throws IOException
	{
	}

	@Override
	public void onDestroy(ImageWorkerContext context) throws IOException
	{
	}

	@Override
	public int run(ImageWorkerContext context, WDYBitmapBuffer originalBuffer, WDYBitmapBuffer targetBuffer)
	{
		if (!mSettings.isEnabled())
		{
			return SUCCESS;
		}
		final int w = targetBuffer.getWidth();
		final int h = targetBuffer.getHeight();
		final int bpp = targetBuffer.getBytesPerPixel();
		// The pixels stay locked for the whole run and are unlocked in finally, even if a step
		// throws.
		targetBuffer.lockPixels();
		try
		{
			ByteBuffer px = targetBuffer.getPixels();
			// Smoothing goes first, so faces are searched for in the smoothed image.
			if (mSettings.isSkinSmoothingEnabled())
			{
				smoothSkin(px, w, h, bpp, mSettings.getSkinSmoothingLevelNormalized());
			}
			if (mSettings.isEyesEnhancementEnabled() || mSettings.isEyesEnlargementEnabled() || mSettings.isTeethWhiteningEnabled())
			{
				for (float[] face : findFaces(px, w, h, bpp))
				{
					// The eyes sit half the eyes distance left and right of the mid point. For d =
					// 100 they are at mid x ± 50, with an enlargement radius of 45 and an
					// enhancement radius of 25.
					float d = face[2];
					for (int side = -1; side <= 1; side += 2)
					{
						float ex = face[0] + side * d / 2;
						if (mSettings.isEyesEnlargementEnabled())
						{
							enlarge(px, w, h, bpp, ex, face[1], d * 0.45f, mSettings.getEyesEnlargementLevelNormalized());
						}
						if (mSettings.isEyesEnhancementEnabled())
						{
							enhance(px, w, h, bpp, ex, face[1], d * 0.25f, mSettings.getEyesEnhancementLevelNormalized());
						}
					}
					if (mSettings.isTeethWhiteningEnabled())
					{
						// The mouth ellipse is centred 1.1 d below the mid point, with half-axes
						// 0.5 d and 0.25 d. For d = 100 that is 110 px down and ±50 by ±25.
						whiten(px, w, h, bpp, face[0], face[1] + d * 1.1f, d * 0.5f, d * 0.25f, mSettings.getTeethWhiteningLevelNormalized());
					}
				}
			}
		}
		finally
		{
			targetBuffer.unlockPixels();
		}
		return SUCCESS;
	}

	private static boolean isSkin(int r, int g, int b)
	{
		// These are Cb and Cr of full-range BT.601 YCbCr as JPEG uses it. For example, 200/150/120
		// gives Cb ≈ 104.6 and Cr ≈ 155.4, which lies inside the skin box.
		float cb = 128f - 0.168736f * r - 0.331264f * g + 0.5f * b;
		float cr = 128f + 0.5f * r - 0.418688f * g - 0.081312f * b;
		return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
	}

	/**
	 * Blends the pixels of skin colour with a box blur of the image, by the level.
	 */
	private static void smoothSkin(ByteBuffer px, int w, int h, int bpp, float level)
	{
		// The radius grows with the image: 4000 px on the long side gives 20, and anything under
		// 400 px gives 1.
		final int radius = Math.max(1, Math.max(w, h) / 200);
		// Only the first three bytes of a pixel are blurred and written, so a fourth byte is kept.
		byte[] blur = new byte[w * h * 3];
		for (int i = 0, o = 0; i < w * h; i++, o += bpp)
		{
			blur[i * 3] = px.get(o);
			blur[i * 3 + 1] = px.get(o + 1);
			blur[i * 3 + 2] = px.get(o + 2);
		}
		// A horizontal pass and then a vertical pass give a square box blur. The second call swaps
		// length with lines and step with line step.
		boxBlur(blur, w, h, radius, 1, w);
		boxBlur(blur, h, w, radius, w, 1);
		// The blur was taken from the untouched image, so smoothed pixels never feed their
		// neighbours. Level 0 keeps a pixel; level 1 replaces it with the blur.
		for (int i = 0, o = 0; i < w * h; i++, o += bpp)
		{
			int r = px.get(o) & 0xff, g = px.get(o + 1) & 0xff, b = px.get(o + 2) & 0xff;
			if (isSkin(r, g, b))
			{
				px.put(o, (byte) Math.round(r + ((blur[i * 3] & 0xff) - r) * level));
				px.put(o + 1, (byte) Math.round(g + ((blur[i * 3 + 1] & 0xff) - g) * level));
				px.put(o + 2, (byte) Math.round(b + ((blur[i * 3 + 2] & 0xff) - b) * level));
			}
		}
	}

	/**
	 * Running-sum box blur along one direction: lines of the given length, the pixel step inside a
	 * line and the step from one line to the next, in pixels.
	 */
	private static void boxBlur(byte[] rgb, int length, int lines, int radius, int step, int lineStep)
	{
		// Each line is copied out first, so the running sum reads original values while the line
		// is overwritten.
		int[] line = new int[length * 3];
		for (int l = 0; l < lines; l++)
		{
			int base = l * lineStep;
			for (int i = 0; i < length; i++)
			{
				int p = (base + i * step) * 3;
				line[i * 3] = rgb[p] & 0xff;
				line[i * 3 + 1] = rgb[p + 1] & 0xff;
				line[i * 3 + 2] = rgb[p + 2] & 0xff;
			}
			for (int c = 0; c < 3; c++)
			{
				int sum = 0;
				// Indices past either end are clamped, so border pixels repeat. The window starts
				// centred on pixel 0.
				for (int i = -radius; i <= radius; i++)
				{
					sum += line[Math.max(0, Math.min(length - 1, i)) * 3 + c];
				}
				for (int i = 0; i < length; i++)
				{
					rgb[(base + i * step) * 3 + c] = (byte) (sum / (2 * radius + 1));
					sum += line[Math.min(length - 1, i + radius + 1) * 3 + c] - line[Math.max(0, i - radius) * 3 + c];
				}
			}
		}
	}

	/**
	 * Faces as {mid x, mid y, eyes distance} in image pixels; none where the platform detector
	 * finds none.
	 */
	private static float[][] findFaces(ByteBuffer px, int w, int h, int bpp)
	{
		// The long side divided by DETECT_SIZE, rounded up. For 4000x3000, scale is 13 and the
		// copy is 306x230.
		int scale = Math.max(1, (Math.max(w, h) + DETECT_SIZE - 1) / DETECT_SIZE);
		// The platform face detector takes only even widths, hence the cleared low bit.
		int dw = (w / scale) & ~1;
		int dh = h / scale;
		if (dw < 2 || dh < 1)
		{
			return new float[0][];
		}
		int[] colors = new int[dw * dh];
		for (int y = 0; y < dh; y++)
		{
			for (int x = 0; x < dw; x++)
			{
				// Nearest sampling: the top-left pixel of each scale-by-scale block.
				int o = (y * scale * w + x * scale) * bpp;
				colors[y * dw + x] = 0xff000000 | (px.get(o) & 0xff) << 16 | (px.get(o + 1) & 0xff) << 8 | (px.get(o + 2) & 0xff);
			}
		}
		// FaceDetector works only on RGB_565 bitmaps.
		Bitmap bmp = Bitmap.createBitmap(colors, dw, dh, Bitmap.Config.RGB_565);
		FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
		int n = new FaceDetector(dw, dh, MAX_FACES).findFaces(bmp, faces);
		bmp.recycle();
		float[][] res = new float[n][];
		PointF mid = new PointF();
		for (int i = 0; i < n; i++)
		{
			faces[i].getMidPoint(mid);
			// Scaled back to image pixels, so positions are exact only to within scale pixels.
			res[i] = new float[] { mid.x * scale, mid.y * scale, faces[i].eyesDistance() * scale };
		}
		return res;
	}

	/**
	 * Magnifies the circle around an eye, most in its centre and not at all at its rim.
	 */
	private static void enlarge(ByteBuffer px, int w, int h, int bpp, float cx, float cy, float radius, float level)
	{
		int x0 = Math.max(0, (int) (cx - radius)), x1 = Math.min(w - 1, (int) (cx + radius));
		int y0 = Math.max(0, (int) (cy - radius)), y1 = Math.min(h - 1, (int) (cy + radius));
		// An eye whose clipped box collapses to a line, or lies off the image, is skipped.
		if (x1 <= x0 || y1 <= y0)
		{
			return;
		}
		int rw = x1 - x0 + 1;
		// Sources are read from this copy, so moved pixels never feed later ones.
		byte[] copy = new byte[rw * (y1 - y0 + 1) * bpp];
		for (int y = y0; y <= y1; y++)
		{
			for (int i = 0; i < rw * bpp; i++)
			{
				copy[(y - y0) * rw * bpp + i] = px.get((y * w + x0) * bpp + i);
			}
		}
		for (int y = y0; y <= y1; y++)
		{
			for (int x = x0; x <= x1; x++)
			{
				float dx = x - cx, dy = y - cy;
				float dd = (dx * dx + dy * dy) / (radius * radius);
				if (dd < 1f)
				{
					// f < 1 samples nearer the centre, which magnifies. At level 1 the centre
					// takes f = 0.7, about 1.43 times, and the rim takes f = 1, no change.
					float f = 1f - level * 0.3f * (1f - dd);
					int sx = Math.max(x0, Math.min(x1, Math.round(cx + dx * f)));
					int sy = Math.max(y0, Math.min(y1, Math.round(cy + dy * f)));
					for (int c = 0; c < 3; c++)
					{
						px.put((y * w + x) * bpp + c, copy[((sy - y0) * rw + (sx - x0)) * bpp + c]);
					}
				}
			}
		}
	}

	/**
	 * Raises the contrast and the brightness of the circle around an eye, fading out to its rim.
	 */
	private static void enhance(ByteBuffer px, int w, int h, int bpp, float cx, float cy, float radius, float level)
	{
		for (int y = Math.max(0, (int) (cy - radius)); y <= Math.min(h - 1, (int) (cy + radius)); y++)
		{
			for (int x = Math.max(0, (int) (cx - radius)); x <= Math.min(w - 1, (int) (cx + radius)); x++)
			{
				float dist = (float) Math.hypot(x - cx, y - cy) / radius;
				if (dist < 1f)
				{
					float k = level * (1f - dist);
					int o = (y * w + x) * bpp;
					for (int c = 0; c < 3; c++)
					{
						int v = px.get(o + c) & 0xff;
						// Stretches contrast about 128 and adds up to 12. At level 1 in the
						// centre, 200 becomes 248 and 50 becomes 23. Each pixel depends only on
						// itself, so in place is fine.
						px.put(o + c, (byte) Math.max(0, Math.min(255, Math.round(v + (v - 128) * 0.5f * k + 12f * k))));
					}
				}
			}
		}
	}

	/**
	 * Takes the yellow out of the bright, pale pixels of the mouth and lifts them a little.
	 */
	private static void whiten(ByteBuffer px, int w, int h, int bpp, float cx, float cy, float rx, float ry, float level)
	{
		for (int y = Math.max(0, (int) (cy - ry)); y <= Math.min(h - 1, (int) (cy + ry)); y++)
		{
			for (int x = Math.max(0, (int) (cx - rx)); x <= Math.min(w - 1, (int) (cx + rx)); x++)
			{
				float ex = (x - cx) / rx, ey = (y - cy) / ry;
				if (ex * ex + ey * ey >= 1f)
				{
					continue;
				}
				int o = (y * w + x) * bpp;
				int r = px.get(o) & 0xff, g = px.get(o + 1) & 0xff, b = px.get(o + 2) & 0xff;
				int max = Math.max(r, Math.max(g, b));
				// Teeth-like pixels: brightest channel above 110, spread below 90, and blue below
				// the mean of red and green.
				if (max > 110 && max - Math.min(r, Math.min(g, b)) < 90 && b < (r + g) / 2)
				{
					// For example, 200/180/140 at level 0.45 becomes 205/185/172: blue moves 45%
					// of the way toward 200, then all three lift by 5.
					b = Math.round(b + (Math.max(r, g) - b) * level);
					int lift = Math.round(12f * level);
					px.put(o, (byte) Math.min(255, r + lift));
					px.put(o + 1, (byte) Math.min(255, g + lift));
					px.put(o + 2, (byte) Math.min(255, b + lift));
				}
			}
		}
	}
}
