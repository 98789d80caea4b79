/*
 * Collects diagnostic data on how Android bitmaps in three configurations are wrapped as DMABitmap
 * and backed by a native Skia class, producing one BitmapInfo per configuration. gatherInformation
 * creates a 128x128 bitmap per configuration and passes it to getInfo, which records identity,
 * format, size and reflected fields and then runs doColorTest. doColorTest writes a reference
 * color through the Android API and reads it back through the wrapper's pixel buffer. The filled
 * records pile up in a list read through getBitmapInfos, and the listener is notified once all
 * three attempts are over.
 */
package de.brilaro.android.bitmap.info;

import android.graphics.Bitmap;
import android.graphics.Color;

import de.brilaro.android.bitmap.DMABitmap;
import de.brilaro.android.bitmap.DMABitmapFactory;
import de.brilaro.android.bitmap.UtilsSk;
import de.brilaro.android.core.info.Info;
import de.brilaro.core.log.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class InfoSkia extends Info {
	/**
	 * Reflection info about the different kind of managed bitmaps
	 */
	public static final class BitmapInfo {

		public String instanceBitmapAndroid;

		public String instanceBitmapDMA;

		public String formatAndroid;

		public int width;

		public int height;

		public long reflectionNativeId;

		public boolean skiaAvailable;

		public String dmaBitmapInfo;

		public String pixelReference;

		public String pixel0_0;

		public String pixel1_2;

		public String pixel1_3;

		public String pixelw_h;

		@Override
		public String toString() {
			return "BitmapInfo [instanceBitmapAndroid=" + instanceBitmapAndroid + ", instanceBitmapDMA=" + instanceBitmapDMA
					+ ", formatAndroid=" + formatAndroid + ", width=" + width + ", height=" + height + ", reflectionNativeId="
					+ reflectionNativeId + ", skiaAvailable=" + skiaAvailable + ", dmaBitmapInfo=" + dmaBitmapInfo + ", pixelReference="
					+ pixelReference + ", pixel0_0=" + pixel0_0 + ", pixel1_2=" + pixel1_2 + ", pixel1_3=" + pixel1_3 + ", pixelw_h=" + pixelw_h
					+ "]";
		}
	}

	/**
	 * Filled only by gatherInformation; a configuration whose getInfo throws adds no entry, so the
	 * list can hold fewer than three records.
	 */
	private ArrayList<BitmapInfo> infos = new ArrayList<>();

	public InfoSkia() {
		super(13);
	}

	@Override
	protected void gatherInformation(StatusListener cb) {
		// Each configuration sits in its own try block, so a failure in one is logged and the
		// remaining configurations still run before onDone.
		try {
			BitmapInfo argb8888 = getInfo(Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888));
			infos.add(argb8888);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass(), e);
		}

		try {
			BitmapInfo argb565 = getInfo(Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565));
			infos.add(argb565);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass(), e);
		}

		try {
			BitmapInfo argb4444 = getInfo(Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_4444));

			infos.add(argb4444);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(getClass(), e);
		}

		cb.onDone();
	}


	/**
	 * Writes c2 at (0,0), (1,2) and the bottom-right pixel through setPixel, then scans the locked
	 * buffer four bytes per pixel. The scan indices assume a width and height of 128: 2*128+1 =
	 * 257 is x=1, y=2, and 127*128+127 = 16383 is the last pixel.
	 */
	private void doColorTest(BitmapInfo info, Bitmap androidBitmap, DMABitmap bmp) {
		int c2 = Color.rgb(0x11, 0x22, 0x33);
		// Same color components packed with the Skia helper, so the value written straight into
		// the buffer can be compared with what the Android API reports.
		int c1 = UtilsSk.SkPackARGB32(0xFF, 0x11, 0x22, 0x33);
		info.pixelReference = asHex(c2);

		androidBitmap.setPixel(0, 0, c2);
		androidBitmap.setPixel(1, 2, c2);
		androidBitmap.setPixel(androidBitmap.getWidth() - 1, androidBitmap.getHeight() - 1, c2);

		int numPixels = androidBitmap.getWidth() * androidBitmap.getHeight();
		bmp.lockPixels();
		try {
			ByteBuffer pixelsBuffer = bmp.getPixels();

			// Only ARGB_8888 stores one int per pixel, so the other configurations stop here;
			// finally still unlocks, and the pixel0_0, pixel1_2, pixelw_h and pixel1_3 fields stay
			// null.
			if (androidBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
				return;
			}

			for (int i = 0; i < numPixels; i++) {
				// Each getInt moves the buffer position four bytes, so the position tracks pixel
				// index i.
				int read = pixelsBuffer.getInt();
				if (i == 0) {
					info.pixel0_0 = asHex(read);
					continue;
				}
				if (i == 2 * 128 + 1) {
					info.pixel1_2 = asHex(read);
					// putInt writes at the next position, index 258 (x=2, y=2), and advances the
					// buffer, so i++ keeps the index in step; that pixel is read back below
					// through getPixel(2, 2).
					pixelsBuffer.putInt(c1); // overwrite

					i++;
					continue;
				}
				if (i == 127 * 128 + 127) {
					info.pixelw_h = asHex(read);
					continue;
				}


			}

			bmp.notifyPixelsChanged();


		} finally {
			bmp.unlockPixels();
		}

		info.pixel1_3 = asHex(androidBitmap.getPixel(2, 2));
	}

	private String asHex(int c2) {
		return Integer.toHexString(c2);

	}

	/**
	 * Throws if the reflected class or either field is missing, or if mSkBitmap does not hold an
	 * Integer, which the cast then widens into the long field.
	 */
	private BitmapInfo getInfo(Bitmap b) throws Exception {
		BitmapInfo info = new BitmapInfo();


		info.instanceBitmapAndroid = b.getClass().getName() + "@" + b.hashCode();
		info.formatAndroid = b.getConfig().toString();
		info.width = b.getWidth();
		info.height = b.getHeight();

		DMABitmap bmp = DMABitmapFactory.getInstance().createDMABitmap(b);
		info.instanceBitmapDMA = bmp.getClass().getName() + "@" + bmp.hashCode();


		Class<?> clazz = Class.forName("de.brilaro.android.graphics.SkiaBitmap");

		final Field field = clazz.getDeclaredField("LIB_AVAIL");
		field.setAccessible(true);
		info.skiaAvailable = field.getBoolean(null);

		final Field field2 = clazz.getDeclaredField("mSkBitmap");
		field2.setAccessible(true);
		info.reflectionNativeId = (Integer) field2.get(bmp);

		info.dmaBitmapInfo = bmp.toString();

		doColorTest(info, b, bmp);

		return info;
	}

	public List<BitmapInfo> getBitmapInfos() {
		return infos;
	}

	@Override
	public String toString() {
		return "InfoSkia [infos=" + infos + "]";
	}

	/**
	 * Returns false for every item.
	 */
	@Override
	public Object getSuccesValue(Item item) {
		return false;
	}

}
