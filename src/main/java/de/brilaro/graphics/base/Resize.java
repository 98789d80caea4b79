/*
 * Resamples a packed image of 4-byte pixels from a source ByteBuffer into a destination
 * ByteBuffer, choosing one of three strategies: bilinear blending, nearest-neighbour rounding or
 * truncation to the upper-left source pixel. All three map each destination pixel back into source
 * space by multiplying by srcSize/dstSize, then read and write whole ints at absolute byte offsets
 * of 4 * (y * width + x). Neither buffer's position is used, and the caller supplies dimensions
 * that must match the buffer sizes.
 */
package de.brilaro.graphics.base;

import java.nio.ByteBuffer;

/**
 * TODO this is a pure memory based java.
 * It might be extended to be faster via JNI or JNIEnv
 */
public class Resize {
	/**
	 * Resize an image of 32 bit pixels using bilinear interpolation.
	 */
	public static void resize_bilinear_8888(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		// clear() resets limit to capacity, so every absolute getInt/putInt below may reach any
		// offset in the buffer.
		dst.clear();
		src.clear();
		final double xResizeFactor = srcWidth / (double) dstWidth;  //source steps
		final double yResizeFactor = srcHeight / (double) dstHeight;
		// Largest source column any destination pixel maps to; for srcWidth 4 and dstWidth 3 the
		// factor is 1.333 and this is floor(2 * 1.333) = 2, so the right neighbour is clamped to
		// 2.
		final int maxSrcXIndex = (int) Math.floor((dstWidth - 1) * xResizeFactor);
		final int maxSrcYIndex = (int) Math.floor((dstHeight - 1) * yResizeFactor);

		log("resize_bilinear_8888...");
		long start = System.currentTimeMillis();

		//TODO optimize latency to row/column order

		for (int dstX = 0; dstX < dstWidth; dstX++) {
			// Traverses column by column, with y in the inner loop; each pixel is computed
			// independently, so the order does not change the result.
			for (int dstY = 0; dstY < dstHeight; dstY++) {
				int dstIndex = 4 * (dstY * dstWidth + dstX);
				//dst(x,y) = src(x / scale_x, y / scale_y)
				double srcXpart = dstX * xResizeFactor;
				double srcYpart = dstY * yResizeFactor;

				// left/top are the floor and right/bottom the ceiling of the mapped coordinate; on
				// an exact integer they coincide and the matching branch below skips blending.
				int left = (int) srcXpart;
				int right = (int) Math.ceil(srcXpart);
				int bottom = (int) Math.ceil(srcYpart);
				int top = (int) srcYpart;

				int srcRightXIndex = Math.min(right, maxSrcXIndex);
				int srcBottomYIndex = Math.min(bottom, maxSrcYIndex);

				//ABCD
				//EFGH
				//

				int bottomRow = srcBottomYIndex * srcWidth;
				// G and H come from the lower row (ceiling y), C and D from the upper row (floor
				// y), forming the 2x2 neighbourhood named in the diagrams.
				int pixelG = src.getInt(4 * (bottomRow + left));
				int pixelH = src.getInt(4 * (bottomRow + srcRightXIndex));

				int topRow = top * srcWidth;
				int pixelC = src.getInt(4 * (topRow + left));
				int pixelD = src.getInt(4 * (topRow + srcRightXIndex));

				//
				//CD
				//GH
				//
				int dstColor;
				int bottomA, bottomR, bottomG, bottomB;
				int topA, topR, topG, topB;
				double u, v, opu, opv;
				// After clamping, right can fall back onto left, which also takes this branch, so
				// the divisor below is never zero.
				if (left == srcRightXIndex) {
					//no interpolation at all
					bottomA = pixelG >>> 24;
					// Alpha uses >>> so the top byte stays unsigned; the other channels are masked
					// to 0..255 after an arithmetic shift.
					bottomR = (pixelG >> 16) & 0xFF;
					bottomG = (pixelG >> 8) & 0xFF;
					bottomB = (pixelG) & 0xFF;

					topA = pixelC >>> 24;
					topR = (pixelC >> 16) & 0xFF;
					topG = (pixelC >> 8) & 0xFF;
					topB = (pixelC) & 0xFF;

				} else {
					//interpolate between right and left
					u = ((double) srcRightXIndex - srcXpart) / (double) (srcRightXIndex - left);
					// u weights the left pixel and v the right, and they sum to 1; for srcXpart
					// 1.333 between columns 1 and 2, u = 0.667 and v = 0.333.
					v = (srcXpart - (double) left) / (double) (srcRightXIndex - left);

					topA = (int) (u * (pixelC >>> 24) + v * (pixelD >>> 24));
					topR = (int) (u * ((pixelC >> 16) & 0xFF) + v * ((pixelD >> 16) & 0xFF));
					topG = (int) (u * ((pixelC >> 8) & 0xFF) + v * ((pixelD >> 8) & 0xFF));
					topB = (int) (u * ((pixelC) & 0xFF) + v * ((pixelD) & 0xFF));

					bottomA = (int) (u * (pixelG >>> 24) + v * (pixelH >>> 24));
					bottomR = (int) (u * ((pixelG >> 16) & 0xFF) + v * ((pixelH >> 16) & 0xFF));
					bottomG = (int) (u * ((pixelG >> 8) & 0xFF) + v * ((pixelH >> 8) & 0xFF));
					bottomB = (int) (u * ((pixelG) & 0xFF) + v * ((pixelH) & 0xFF));
				}


				if (srcBottomYIndex == top) {
					//no interpolation at all
					dstColor = (bottomA << 24) | (bottomR << 16) | (bottomG << 8) | bottomB;
				} else {
					//interpolate between top and bottom
					opu = ((double) top - srcYpart) / (double) (top - srcBottomYIndex);
					// opu weights the lower row and opv the upper; both denominators are negative,
					// so the signs cancel, e.g. y 0.5 between rows 0 and 1 gives 0.5 each.
					opv = (srcYpart - srcBottomYIndex) / (double) (top - srcBottomYIndex);

					// Each blended channel is truncated to an int before being shifted into its
					// byte of the packed pixel.
					dstColor = (int) (opu * bottomB + opv * topB)
							| ((int) (opu * bottomA + opv * topA) << 24)
							| ((int) (opu * bottomR + opv * topR) << 16)
							| ((int) (opu * bottomG + opv * topG) << 8);
				}


				dst.putInt(dstIndex, dstColor);


			}
		}


		log(Resize.class.getName() + "####### Bilinear Interpolation - Duration in ms: " + (System.currentTimeMillis() - start));
	}

	private static void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * Resize an image of 32 bit pixels using nearest neighbor sampling.
	 */
	public static void resize_nearestNeighbor_8888(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		dst.clear();
		src.clear();
		// Same mapping as the bilinear variant, but each coordinate is rounded to the closest
		// source pixel.
		final double xResizeFactor = srcWidth / (double) dstWidth;  //source steps
		final double yResizeFactor = srcHeight / (double) dstHeight;
		final int maxSrcXIndex = (int) Math.floor((dstWidth - 1) * xResizeFactor);
		final int maxSrcYIndex = (int) Math.floor((dstHeight - 1) * yResizeFactor);

		long start = System.currentTimeMillis();
		//TODO optimize latency to row/column order

		for (int dstX = 0; dstX < dstWidth; dstX++) {
			for (int dstY = 0; dstY < dstHeight; dstY++) {
				int dstIndex = 4 * (dstY * dstWidth + dstX);
				//dst(x,y) = src(x / scale_x, y / scale_y)
				int srcXIndex = (int) Math.round(dstX * xResizeFactor);
				int srcYIndex = (int) Math.round(dstY * yResizeFactor);

				// Rounding can pass the last valid column; with srcWidth 4 and dstWidth 3, dstX 2
				// rounds 2.667 up to 3 and is clamped back to 2.
				srcXIndex = Math.min(srcXIndex, maxSrcXIndex);
				srcYIndex = Math.min(srcYIndex, maxSrcYIndex);

				int srcIndex = 4 * (srcYIndex * srcWidth + srcXIndex);

				dst.putInt(dstIndex, src.getInt(srcIndex));


			}
		}
	}

	public static void resize_pixelUpLeft_8888(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		dst.clear();
		src.clear();
		final double xResizeFactor = srcWidth / (double) dstWidth;  //source steps
		final double yResizeFactor = srcHeight / (double) dstHeight;


		long start = System.currentTimeMillis();
		//TODO optimize latency to row/column order

		for (int dstX = 0; dstX < dstWidth; dstX++) {
			for (int dstY = 0; dstY < dstHeight; dstY++) {
				int dstIndex = 4 * (dstY * dstWidth + dstX);
				//dst(x,y) = src(x / scale_x, y / scale_y)
				int srcXIndex = (int) (dstX * xResizeFactor);
				int srcYIndex = (int) (dstY * yResizeFactor);

				int srcIndex = 4 * (srcYIndex * srcWidth + srcXIndex);

				dst.putInt(dstIndex, src.getInt(srcIndex));


			}
		}
	}


}
