package de.brilaro.lib.utils.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WDYBitmapFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File image(int width, int height, Bitmap.CompressFormat format, String name) throws IOException {
		File f = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		out.close();
		return f;
	}

	/** A plain file stream, which can not be read twice, is decoded and scaled to the asked size. */
	@Test
	public void aSampledScaledStreamDecodesAPlainFileStream() throws IOException {
		File f = image(400, 300, Bitmap.CompressFormat.PNG, "photo.png");

		ManagedBitmap bmp = WDYBitmapFactory.getBitmapFactory().decodeSampledScaledStream(new FileInputStream(f), 100,
				Bitmap.Config.ARGB_8888, false, "test");

		assertEquals(100, bmp.getWidth());
		assertEquals(75, bmp.getHeight());
	}

	/** A photo whose EXIF says it is turned by 90 degrees comes out of a stream turned upright. */
	@Test
	public void aSampledScaledStreamTurnsAPhotoAsItsExifSays() throws IOException {
		File f = image(40, 20, Bitmap.CompressFormat.JPEG, "photo.jpg");
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		ManagedBitmap bmp = WDYBitmapFactory.getBitmapFactory().decodeSampledScaledStream(new FileInputStream(f), 40,
				Bitmap.Config.ARGB_8888, true, "test");

		assertEquals(20, bmp.getWidth());
		assertEquals(40, bmp.getHeight());
	}

	/** A photo eight times the asked size is sampled down so that it fits the asked size. */
	@Test
	public void aScaledFileFitsTheAskedSize() throws IOException {
		File f = image(400, 300, Bitmap.CompressFormat.PNG, "photo.png");

		ManagedBitmap bmp = WDYBitmapFactory.getBitmapFactory().decodeScaledFile(f.getPath(), 50, false, 0,
				Bitmap.Config.ARGB_8888, "test");

		assertTrue(bmp.getWidth() + "x" + bmp.getHeight(), bmp.getWidth() <= 50 && bmp.getHeight() <= 50);
	}

	/** With paging on and plenty of free memory, a bitmap that supports paging can be paged out. */
	@Test
	public void aBitmapThatSupportsPagingIsPageableWhileMemoryIsPlentiful() {
		WDYBitmapFactory factory = WDYBitmapFactory.getBitmapFactory();
		factory.enablePaging(RuntimeEnvironment.getApplication(), true);
		ManagedBitmap bmp = factory.wrapBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), true, "test");
		bmp.mAutoPaging = true;

		boolean pageable = factory.isPageable(bmp);
		WDYBitmapFactory.destroy();
		assertTrue("free: " + factory.getAllocCapacity(), pageable);
	}

	/**
	 * A bitmap is paged out while another thread decodes a slow stream under the bitmap lock and
	 * then adds its result to the list: both finish.
	 */
	@Test
	public void pagingOutWhileADecodeAddsItsBitmapEndsForBoth() throws Exception {
		final WDYBitmapFactory factory = WDYBitmapFactory.getBitmapFactory();
		factory.enablePaging(RuntimeEnvironment.getApplication(), true);
		ManagedBitmap old = factory.wrapBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), true, "old");
		old.mAutoPaging = true;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, png);

		final Thread pager = new Thread(new Runnable() {
			public void run() {
				factory.freeMemByPaging();
			}
		});
		// The stream starts the pager at its first read and goes on once the pager waits for a lock.
		final FilterInputStream slow = new FilterInputStream(new ByteArrayInputStream(png.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (pager.getState() == Thread.State.NEW) {
					pager.start();
					while (pager.getState() != Thread.State.WAITING && pager.isAlive()) {
						Thread.yield();
					}
				}
				return super.read(b, off, len);
			}
		};
		Thread decoder = new Thread(new Runnable() {
			public void run() {
				factory.decodeStream(slow, null, "new");
			}
		});
		pager.setDaemon(true);
		decoder.setDaemon(true);
		decoder.start();
		decoder.join(5000);
		pager.join(5000);
		boolean ended = !decoder.isAlive() && !pager.isAlive();
		if (ended) {
			WDYBitmapFactory.destroy();
		} else {
			// the stuck factory is dropped so that the other cases get a new one
			Field f = WDYBitmapFactory.class.getDeclaredField("mBitmapFactory");
			f.setAccessible(true);
			f.set(null, null);
		}
		assertTrue("decode and paging out stay stuck", ended);
		assertTrue(old.isPagedOut());
	}
}
