/*
 * Runs BatchProcessor over two written photos, the second overwritten with text so it cannot be
 * decoded, and checks what onFinished reports. The callback stores the succeeded and failed lists
 * in fields. The test thread waits through AppHarness.waitFor until succeeded is set, then
 * destroys the processor before it checks the lists. The other callbacks are left empty, as only
 * the final report is checked.
 */
package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import de.brilaro.athentech.perfectlyclear.ui.views.encoder.BatchProcessor;
import de.brilaro.athentech.perfectlyclear.ui.views.encoder.ProcessedImage;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;

import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The older batch processor on two photos, one of which is no photo: its results when the batch
 * finishes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowTitleSwitcher.class)
public class BatchProcessorTest {

	/**
	 * Null until onFinished stores the lists it reports.
	 */
	private List<ProcessedImage> succeeded;
	private List<MediaStoreImageInfo> failed;

	@Test
	public void finishedBatchReportsWhichPhotosSucceededAndWhichFailed() throws Exception {
		ActivityPerfectlyClear a = AppHarness.startBehindLicence();
		List<MediaStoreImageInfo> photos = SharePhotos.write(2, 64, 48);
		// Replaces the second photo's contents with plain text bytes, so only the first can be
		// processed.
		FileOutputStream out = new FileOutputStream(photos.get(1).getFilename());
		out.write("not a photo".getBytes());
		out.close();

		final BatchProcessor processor = new BatchProcessor(a.getWDYApplication(), new BatchProcessor.BatchProcessorSettings());
		processor.setBatchStatusCallback(new BatchProcessor.BatchStatusCallback() {
			public void onImageProcessStart(BatchProcessor p, BatchProcessor.Progress progress) {
			}

			public void onImageProcessEnd(BatchProcessor p, BatchProcessor.Progress progress) {
			}

			public void onFinished(BatchProcessor p, List<ProcessedImage> s, List<MediaStoreImageInfo> f,
					List<BatchProcessor.ImageBenchmarkInfo> benchmarkValues) {
				succeeded = s;
				failed = f;
			}

			public void onPreviewReady(BatchProcessor p, BatchProcessor.Progress progress, Bitmap src, Bitmap dst) {
			}
		});
		processor.process(photos);
		// Polls until onFinished has set succeeded.
		AppHarness.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return succeeded != null;
			}
		});
		// done with the batch, as its caller is
		processor.destroy();

		// One success and one failure, and the failure is exactly the overwritten photo.
		assertEquals(1, succeeded.size());
		assertEquals(1, failed.size());
		assertEquals(photos.get(1), failed.get(0));
	}
}
