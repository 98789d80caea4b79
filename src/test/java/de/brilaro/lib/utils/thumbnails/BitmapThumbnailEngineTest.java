/*
 * Checks that the thumbnail engine, given a thumbnail that shows a 10 x 10 bitmap while its stored
 * blob is 20 x 20, passes a new bitmap to setBitmap before it recycles the shown one. The test
 * writes the larger bitmap into a file blob store under the thumbnail's lookup and builds the
 * engine on that store. It then starts a load and pumps the main looper until setBitmap has
 * recorded what it got.
 */
package de.brilaro.lib.utils.thumbnails;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import de.brilaro.android.graphics.SkiaBitmap;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.lib.utils.io.FSBlobStore;

import java.lang.ref.Reference;
import java.nio.channels.WritableByteChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric's native graphics mode backs the bitmaps with real pixels, which the engine reads
 * back from the stored blob.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapThumbnailEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A stored thumbnail of another size than the shown bitmap comes in a new bitmap; the shown one
	 * stays usable until the thumbnail has the new one.
	 */
	@Test
	public void theShownBitmapStaysUsableUntilAStoredThumbnailOfAnotherSizeReplacesIt() throws Exception {
		// The blob store lives in a folder that is made fresh for each test, so no earlier
		// thumbnail can be found there.
		FSBlobStore blobs = new FSBlobStore(tmp.getRoot());
		final GenericImageLookup lookup = new GenericImageLookup("photo.jpg", 1, 5, false);
		// The channel is keyed by the same lookup that the thumbnail returns, so the engine finds
		// this blob when it loads.
		WritableByteChannel channel = blobs.writeNIO(lookup);
		new SkiaBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)).write(channel);
		// The channel is closed through the store before the engine exists, so the blob is
		// complete when the load reads it.
		blobs.close(channel);
		BitmapThumbnailEngine.SimpleThumbnailEngineSettings settings = new BitmapThumbnailEngine.SimpleThumbnailEngineSettings();
		settings.blobStore = blobs;
		settings.failIMGResId = R.drawable.athentech_albumsphotos_background;
		BitmapThumbnailEngine engine = new BitmapThumbnailEngine(RuntimeEnvironment.getApplication(), settings);

		// The shown bitmap is 10 wide and the stored one is 20, so the engine cannot put the
		// stored pixels into the shown bitmap.
		final Bitmap shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// A one-slot array lets the anonymous thumbnail report back; null means setBitmap has not
		// been called yet.
		final String[] whenReplaced = new String[1];
		BitmapThumbnail thumbnail = new BitmapThumbnail() {
			public Bitmap getBitmap() {
				return shown;
			}

			public void setBitmap(Bitmap bitmap) {
				// Records the new width, plus a suffix if the shown bitmap was already recycled at
				// that moment, so an early recycle turns "20" into a failing string.
				whenReplaced[0] = bitmap.getWidth() + (shown.isRecycled() ? " over a recycled bitmap" : "");
			}

			public GenericImageLookup getImageLookup() {
				return lookup;
			}
		};
		engine.loadOrCreateThumbnail(thumbnail, false, false);
		// Polls at most 500 times at 10 ms, about 5 s. Each round idles the main looper so that
		// work the engine posts there gets delivered.
		for (int i = 0; i < 500 && whenReplaced[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly "20" means that the new bitmap came in and the shown one was not yet recycled.
		assertEquals("20", whenReplaced[0]);
		// the engine holds the thumbnail only weakly
		Reference.reachabilityFence(thumbnail);
	}
}
