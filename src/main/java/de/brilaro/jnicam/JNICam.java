/*
 * Converts camera image data on Android, through native routines in the Graphics library and
 * through Java code. javaConvertPackedYUV2RGBA turns a planar YUV 4:2:0 buffer (full Y plane, then
 * quarter-size U and V planes) into one packed RGBA int per pixel using fixed-point arithmetic;
 * clip and packColors finish each pixel. javaGetDataFromImage copies an Image's planes into one
 * tight byte array, dropping row padding and pixel interleaving.
 */
package de.brilaro.jnicam;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class JNICam {

    static {
        // Runs once when the class loads, so the native methods are linked before any call. If the
        // library is missing, class initialisation fails.
        System.loadLibrary("Graphics");
    }


	public static native void convertPackedYUV2RGBA(ByteBuffer yuvData, int width, int height , ByteBuffer result);
	public static native void YUV4203PtoYUV4202P(ByteBuffer source, int width, int height , ByteBuffer target);

	public static void javaConvertPackedYUV2RGBA(ByteBuffer yuvData, int width, int height, ByteBuffer result) {
		
		((Buffer) yuvData).clear();
		((Buffer) result).clear();

		int Y = 0;
		int U = width * height;
		// V follows U. For 640x480, U starts at 307200 and V at 307200 + 240*640/2 = 384000, a
		// quarter plane later.
		int V = U + height / 2 * width / 2;
		// clear() left result at position 0, so this int view starts at byte 0, and int index
		// indexY covers bytes 4*indexY to 4*indexY+3.
		IntBuffer intResult = result.asIntBuffer();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {

				int indexY = y * width + x;
				// The byte is masked to unsigned before subtracting; Y below 16 goes negative and
				// is clipped later.
				int a = (yuvData.get(Y+indexY) & 0xff) - 16;
		        // Each 2x2 pixel block shares one chroma sample. At width 4, pixels (2,0), (3,0),
		        // (2,1) and (3,1) all use index 1.
		        int inextU = (y/2)*(width/2) + (x/2);
		        int b = (yuvData.get(U+inextU) & 0xff) - 128;
		        int c = (yuvData.get(V+inextU) & 0xff) - 128;
 
	            // To RGB
	            final int d = 298 * a;
	            // The coefficients are the BT.601 factors scaled by 256, and adding 128 before the
	            // shift by 8 rounds. Y=235 with neutral chroma gives d=298*219=65262 and
	            // (65262+128)>>8=255, white. Y=16 gives 0.
	            final int R = clip((d             + 409 * c + 128) >> 8);
	            final int G = clip((d - 100 * b - 208 * c + 128) >> 8);
	            final int B = clip((d + 516 * b           + 128) >> 8);
				int rgba = packColors(255, R, G, B);
				intResult.put(indexY, rgba);

			}
		}

	}

	/**
	 * Clamps to 0..255, because the fixed-point sums can fall outside a byte.
	 */
	static int clip(int v) {
		if(v < 0)
			return 0;
		else if(v > 255)
			return 255;
		return v;
	}
	
	static int packColors(int pa, int pr, int pg, int pb) {
		// Alpha goes in the low byte and red in the high byte, so when result is big-endian (the
		// ByteBuffer default) its bytes read R, G, B, A.
		return (pa << 0) | (pr << 24) | (pg << 16) | (pb << 8);
	}
	
	@Deprecated
	public static byte[] javaGetDataFromImage(Image img) {
        final int imgFormat = img.getFormat();
        final int imgWidth = img.getWidth();
        final int imgHeight = img.getHeight();
        final Image.Plane[] imgPlanes = img.getPlanes();
        if (imgFormat == ImageFormat.JPEG) {
            final ByteBuffer byteBuffer = imgPlanes[0].getBuffer();
            final byte[] byteArray = new byte[byteBuffer.capacity()];
            byteBuffer.get(byteArray);
            return byteArray;
        } else {
            // Copy the pixels of every plane, skipping the padding at the end of each row stride.
            final int imgAllPixelCount = imgWidth * imgHeight;
            // The size assumes the image packs at its format's bits per pixel. A 12-bit format at
            // 4x4 gives 16*12/8 = 24 bytes.
            final byte[] byteArray = new byte[imgAllPixelCount * ImageFormat.getBitsPerPixel(imgFormat) / 8];
            // Sized by plane 0's row stride and reused for every interleaved row of every plane.
            final byte[] rowArray = new byte[imgPlanes[0].getRowStride()];
            int offset = 0;
            for (int pln=0; pln<imgPlanes.length; pln++) {
                final ByteBuffer byteBuffer = imgPlanes[pln].getBuffer();
                final int rowStride = imgPlanes[pln].getRowStride();
                final int pixelStride = imgPlanes[pln].getPixelStride();
                // Planes after the first are taken as half width and half height, the 4:2:0 chroma
                // layout.
                final int planeWidth = (pln==0) ? imgWidth : imgWidth/2;
                final int planeHeight = (pln==0) ? imgHeight : imgHeight/2;
                for (int row=0; row<planeHeight; row++) {
                    // Integer division, so a 12-bit format counts as 1 byte per pixel here. A
                    // pixelStride equal to that means the row is packed and can be bulk-copied.
                    final int bytePerPixel = ImageFormat.getBitsPerPixel(imgFormat) / 8;
                    if (pixelStride == bytePerPixel) {
                        int length = planeWidth * bytePerPixel;
                        byteBuffer.get(byteArray, offset, length);
                        offset += length;

                        // Advance buffer the remainder of the row stride
                        if (row < planeHeight - 1)
                            ((Buffer) byteBuffer).position(byteBuffer.position() + rowStride - length);
                    } else {
                        // Pixels are interleaved, so pick every pixelStride-th byte of the row
                        byteBuffer.get(rowArray, 0, Math.min(rowStride, byteBuffer.remaining()));
                        for (int col = 0; col < planeWidth; col++)
                            byteArray[offset++] = rowArray[col * pixelStride];
                    }
                }
            }
            return byteArray;
        }
	}
	
	public static native void getDataFromImage(Image img, ByteBuffer result);
	
}
