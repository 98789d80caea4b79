package de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.thumbnails.BitmapGenerator;
import de.brilaro.lib.utils.thumbnails.GeneratorResult;
import de.brilaro.lib.utils.thumbnails.ImageVolumeStore;
import de.brilaro.lib.utils.thumbnails.ImageVolumeStoreInformation;
import de.brilaro.lib.utils.thumbnails.ImageVolumeStoreSizeCalculator;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotatedThumbnailTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The thumbnail engine hands one decoded source to its generators in turn; one that needs no
	 * scaling must leave it to the next.
	 */
	@Test
	public void aSourceThatNeedsNoScalingStaysForTheNextGenerator() {
		PicViewThumbnail generator = new PicViewThumbnail(RuntimeEnvironment.getApplication());
		// 100 - 2 * 6 (white border) - 24 (rotation border) = 64, the source's long side
		ManagedBitmap src = WDYBitmapFactory.getBitmapFactory().createBitmap(64, 48, Bitmap.Config.ARGB_8888, "source");

		GeneratorResult res = generator.createRotatedThumbnail(100, src, Bitmap.Config.ARGB_8888, 24, 6, 5, 0,
				RotatedThumbnail.SHADOW_DIRECTION_BOTTOM_RIGHT, false);

		assertFalse(src.isRecycled());
		assertEquals(64, res.getMetaInfo().originalWidth);
	}

	/**
	 * A store that allocates the volumes of its generators in the background answers its meta
	 * information also when it is asked while the allocation still runs.
	 */
	@Test
	public void theStoreAnswersItsMetaInformationAskedWhileItsVolumesAreStillAllocated() throws Exception {
		final CountDownLatch allocating = new CountDownLatch(1);
		final CountDownLatch goOn = new CountDownLatch(1);
		// the allocation stops at the generator until the meta information has been asked for
		BitmapGenerator generator = new PicViewThumbnail(RuntimeEnvironment.getApplication()) {
			@Override
			public int getGeneratorType() {
				allocating.countDown();
				try {
					goOn.await();
				} catch (InterruptedException e) {
				}
				return super.getGeneratorType();
			}
		};
		ImageVolumeStoreSizeCalculator.IVSConfiguration config = new ImageVolumeStoreSizeCalculator.IVSConfiguration();
		config.delayedVolumeAllocation = true;
		config.destinationFolder = tmp.getRoot().getAbsolutePath();
		ShadowStatFs.registerStats(tmp.getRoot(), 262144, 262144, 262144);
		final ImageVolumeStore store = new ImageVolumeStore(Arrays.asList(generator), config);
		allocating.await();

		final ImageVolumeStoreInformation[] info = new ImageVolumeStoreInformation[1];
		Thread asking = new Thread() {
			public void run() {
				info[0] = store.getVolumeMetaInformation();
			}
		};
		asking.start();
		while (asking.isAlive() && asking.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		goOn.countDown();
		asking.join(5000);
		assertNotNull(info[0]);
		store.close();
	}

	/**
	 * The thumbnail engine asks a store whether it is closed before it stores a new thumbnail.
	 */
	@Test
	public void aClosedStoreSaysItIsClosed() {
		ImageVolumeStoreSizeCalculator.IVSConfiguration config = new ImageVolumeStoreSizeCalculator.IVSConfiguration();
		config.destinationFolder = tmp.getRoot().getAbsolutePath();
		ShadowStatFs.registerStats(tmp.getRoot(), 262144, 262144, 262144);
		ImageVolumeStore store = new ImageVolumeStore(
				Arrays.<BitmapGenerator>asList(new PicViewThumbnail(RuntimeEnvironment.getApplication())), config);
		store.close();
		assertTrue(store.closed());
	}

	/**
	 * A store that allocates its volumes in the background makes a call that comes right after it
	 * was made wait for the allocation.
	 */
	@Test
	public void aCallRightAfterABackgroundAllocatingStoreIsMadeWaitsForTheAllocation() {
		ImageVolumeStoreSizeCalculator.IVSConfiguration config = new ImageVolumeStoreSizeCalculator.IVSConfiguration();
		config.delayedVolumeAllocation = true;
		config.destinationFolder = tmp.getRoot().getAbsolutePath();
		ShadowStatFs.registerStats(tmp.getRoot(), 262144, 262144, 262144);
		ImageVolumeStore store = new ImageVolumeStore(
				Arrays.<BitmapGenerator>asList(new PicViewThumbnail(RuntimeEnvironment.getApplication())), config);
		assertNotNull(store.getVolumeMetaInformation());
		store.close();
	}

	/**
	 * A store whose background allocation fails, here because a folder stands where a volume file
	 * must be made, lets later calls go on instead of holding them forever.
	 */
	@Test
	public void aCallToAStoreWhoseBackgroundAllocationFailedDoesNotHang() throws Exception {
		BitmapGenerator generator = new PicViewThumbnail(RuntimeEnvironment.getApplication());
		assertTrue(new File(tmp.getRoot(), generator.getGeneratorType() + "_" + generator.getGeneratorVersion() + ".ifs/x").mkdirs());
		ImageVolumeStoreSizeCalculator.IVSConfiguration config = new ImageVolumeStoreSizeCalculator.IVSConfiguration();
		config.delayedVolumeAllocation = true;
		config.destinationFolder = tmp.getRoot().getAbsolutePath();
		ShadowStatFs.registerStats(tmp.getRoot(), 262144, 262144, 262144);
		// the failure ends the allocating thread; here the default handler only notes it
		final CountDownLatch failed = new CountDownLatch(1);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed.countDown());
		try {
			final ImageVolumeStore store = new ImageVolumeStore(Arrays.asList(generator), config);
			assertTrue(failed.await(5, TimeUnit.SECONDS));

			Thread asking = new Thread() {
				public void run() {
					store.getVolumeMetaInformation();
				}
			};
			asking.setDaemon(true);
			asking.start();
			asking.join(5000);
			assertFalse(asking.isAlive());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
