/*
 * Runs a batch image enhancement and shows its progress. The view stacks a top bar of three
 * labels, a sliding preview row, a shadow strip and a CPU monitor, one below the other.
 * encodeBatch turns media-store images into BatchItems and hands them to
 * ImageProcessorBatchHandler. The handler reports back through the observer methods, which update
 * the preview row and the progress label and collect each finished or failed item in mBatchItems.
 * When all jobs are done, the CPU monitor is stopped and the result callback fires once the
 * preview row has finished sliding. Detaching the view from its window tears down the handler and
 * the child views.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.ApplicationPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.graphics.ImageProcessorFactory;
import de.brilaro.lib.graphics.BitmapScaleOptions;
import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.ip.ImageProcessorBatchHandler;
import de.brilaro.lib.ip.ImageProcessorBatchHandler.BatchHandlerOptions;
import de.brilaro.lib.ip.ImageProcessorBatchHandler.BatchItem;
import de.brilaro.lib.ip.ImageProcessorBatchHandler.ImageProcessorBatchObserver;
import de.brilaro.lib.ip.ImageProcessorFileSettingsBuilder;
import de.brilaro.lib.utils.Android;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.widget.ViewHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Coordinates all aspects of the batch encoding.
 * 
 */
public class BatchEncode extends RelativeLayout implements ImageProcessorBatchObserver
{
	/**
	 * A simple callback interface to catch the result of the encode operation.
	 */
	public interface BatchEncodeResultCallback
	{
		/**
		 * Called if the encoding has been finished.
		 * 
		 * @param successfulItems
		 *            A list of the items which have been processed.
		 * @param allImages
		 *            the original input list.
		 */
		void finished(List<BatchItem> successfulItems, List<MediaStoreImageInfo> allImages);
	}

	/**
	 * These IDs exist so that RelativeLayout BELOW rules can chain the children: the top bar
	 * first, then the preview row, then the shadow, then the CPU monitor.
	 */
	private static final int ID_TOPTEXTBAR = 1;
	private static final int ID_PREVIEW = 2;
	private static final int ID_SHADOW = 3;

	private ApplicationPerfectlyClear mApplication;
	private BatchEncodeResultCallback mResultCallback;
	private ImageProcessorBatchHandler mBatchProcessor;

	private CPUMonitorView mCpuMonitor;
	private BatchSlidingPreviewRow mBatchSlidingPreviewRow;
	private TextView mLeftText;
	private TextView mRightText;
	private TextView mProgressMessage;

	private int mPreviewSize;
	/**
	 * Items reported through onJobDone or onJobFailed, in callback order, are handed to the result
	 * callback as its first argument.
	 */
	private ArrayList<BatchItem> mBatchItems = new ArrayList<BatchItem>();
	private long mBenchmarkStarted;
	private DecimalFormat mFormat;
	/**
	 * Format mask for the progress label, filled with one formatted percentage. It is resolved
	 * during field initialization, before the constructor body runs.
	 */
	private final String maskP = Android.getRString(this, R.string.athentech_view_batch_processed);

	private List<MediaStoreImageInfo> mImages;

	/**
	 * If bps is null, the application's batch settings from its state control are used. The fields
	 * assigned below are written into whichever settings object is used, including that one.
	 */
	public BatchEncode(Context context, BatchHandlerOptions bps, BatchEncodeResultCallback resultCallback)
	{
		super(context);

		mResultCallback = resultCallback;

		mApplication = (ApplicationPerfectlyClear) context.getApplicationContext();

		// set our own settings.
		if (bps == null)
		{
			bps = mApplication.getStateControl().getBatchProcessorSettings();
		}
		mPreviewSize = ViewHelper.dipToPix(getContext(), 128);
		// Previews are scaled to the same 128 dip size that sets the preview row's height further
		// down.
		bps.previewScaleOptions = new BitmapScaleOptions(BitmapScaleOptions.SCALE_MAXQUADRATIC, mPreviewSize, -1);
		// A default output size is applied only when the caller gave none. Export quality and the
		// filename pattern are always overwritten.
		if (bps.scaleOptions == null)
		{
			bps.scaleOptions = new BitmapScaleOptions(BitmapScaleOptions.SCALE_FIT_INSIDE_ROTATE, 2048, 1536);
		}
		bps.exportQuality = 90;
		bps.filenamePattern = "{fname}_PerfectlyClear_{id}{ext}";

		ImageProcessorFileSettingsBuilder processorSettingsBuilder = ImageProcessorFactory
				.createImageProcessorFileSettingsBuilder(mApplication.getPersistenceConnection());

		mBatchProcessor = new ImageProcessorBatchHandler(context, mApplication.getPersistenceConnection(),
				processorSettingsBuilder, mApplication.getTempFolder(), bps);

		// The observer is registered here, before encodeBatch can call process, so that the
		// handler's callbacks reach this view.
		mBatchProcessor.registerObserver(this);

		final Bitmap bmOverlayBg = BitmapFactory.decodeResource(getResources(), mApplication.getCustomization()
				.getConfigBatchEncoder().drawableResBackground);
		BitmapDrawable bmp = new BitmapDrawable(bmOverlayBg);
		// The background bitmap is tiled in both directions rather than stretched.
		bmp.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		setBackgroundDrawable(bmp);

		int marginDips = ViewHelper.dipToPix(context, 4);
		LinearLayout ll = new LinearLayout(context);
		ll.setId(ID_TOPTEXTBAR);
		LayoutParams llLp = new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		llLp.leftMargin = marginDips;
		llLp.rightMargin = marginDips;
		llLp.bottomMargin = marginDips;
		addView(ll, llLp);
		// A weight sum of 3, with three labels of weight 1 each, gives each label a third of the
		// bar's width.
		ll.setWeightSum(3f);

		mLeftText = new TextView(context);
		mLeftText.setText(Android.getRString(getResources(), R.string.athentech_view_batch_loading));
		mLeftText.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, 1f);
		ll.addView(mLeftText, textLp);

		mProgressMessage = new TextView(context);
		textLp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, 1f);
		ll.addView(mProgressMessage, textLp);
		mProgressMessage.setGravity(Gravity.CENTER_HORIZONTAL);

		mRightText = new TextView(context);
		mRightText.setText(Android.getRString(getResources(), R.string.athentech_view_batch_saving));
		mRightText.setGravity(Gravity.RIGHT);
		textLp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, 1f);
		ll.addView(mRightText, textLp);

		Customization.ConfigViewBatchEncoder cfgBatchEncoder = mApplication.getCustomization().getConfigBatchEncoder();

		mBatchSlidingPreviewRow = new BatchSlidingPreviewRow(context, cfgBatchEncoder);
		mBatchSlidingPreviewRow.setId(ID_PREVIEW);
		int border = mBatchSlidingPreviewRow.getBorder();
		// The row height is the preview size plus a border above and below it. For example, 128
		// dip at density 1.5 is 192 px, and with a 4 px border the height is 192 + 8 = 200 px.
		int height = ViewHelper.dipToPix(getContext(), 128) + 2 * border;
		RelativeLayout.LayoutParams lpSr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				height);
		lpSr.addRule(RelativeLayout.BELOW, ID_TOPTEXTBAR);
		addView(mBatchSlidingPreviewRow, lpSr);

		View shadowTopCpuMonitor = new View(context);
		BitmapDrawable bmp2 = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
				R.drawable.athentech_cpumonitor_shadow_top));
		bmp2.setTileModeX(TileMode.REPEAT);
		shadowTopCpuMonitor.setBackgroundDrawable(bmp2);
		shadowTopCpuMonitor.setId(ID_SHADOW);
		// The shadow strip is exactly as tall as its bitmap and is tiled only horizontally.
		height = bmp2.getIntrinsicHeight();
		lpSr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
		lpSr.addRule(RelativeLayout.BELOW, ID_PREVIEW);
		addView(shadowTopCpuMonitor, lpSr);

		mCpuMonitor = new CPUMonitorView(context);
		// The CPU monitor fills all the space left below the shadow strip.
		lpSr = new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lpSr.addRule(RelativeLayout.BELOW, ID_SHADOW);
		addView(mCpuMonitor, lpSr);
	}

	/**
	 * The mask is created lazily and shared with the other overload. The value is expressed as a
	 * share of max, so 3 of 12 gives 0.25 × 100 = 25 before formatting.
	 */
	private String formatPercent(float value, float max)
	{
		if (mFormat == null)
		{
			mFormat = new DecimalFormat(Android.getRString(this, R.string.athentech_view_benchmark_dformat));
		}
		return mFormat.format(value / max * 100f);
	}

	/**
	 * Formats a value that is already a percentage, with no scaling.
	 */
	private String formatPercent(float r)
	{
		if (mFormat == null)
		{
			mFormat = new DecimalFormat(Android.getRString(this, R.string.athentech_view_benchmark_dformat));
		}
		return mFormat.format(r);
	}

	/**
	 * Will start the batch process.
	 * 
	 * @param images
	 *            a list of images to encode
	 */
	public void encodeBatch(List<MediaStoreImageInfo> images)
	{
		// Null or empty input is only logged. No processing starts, and mImages keeps its previous
		// value.
		if (images == null || images.size() == 0)
		{
			Log.w(getClass(), "encodeBatch: images is either null or has no images. Can't encode that.");
			return;
		}

		mBatchSlidingPreviewRow.setAllProcessingImages(images);
		mBenchmarkStarted = System.currentTimeMillis();

		ArrayList<BatchItem> batchItems = new ArrayList<BatchItem>();
		for (MediaStoreImageInfo i : images)
		{
			// Every image gets one item with the same processor ID, keyed by its file name. The
			// observer methods later use getInputFilename to match preview slots in the row.
			BatchItem batchItem = new BatchItem(ImageProcessorFactory.getPCProcessorId(), i.getFilename());
			batchItems.add(batchItem);
		}

		mBatchProcessor.process(batchItems);
		// The original list is kept so the result callback can return it alongside the collected
		// items.
		mImages = images;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Leaving the window releases the handler and the preview row, so no callbacks keep
		// arriving on a detached view.
		destroy();
	}

	public void destroy()
	{
		mCpuMonitor.cancel();
		mBatchSlidingPreviewRow.destroy();

		// The null check and the reset to null mean a second destroy call, for example an explicit
		// call followed by onDetachedFromWindow, does not unregister or destroy the handler again.
		if (mBatchProcessor != null)
		{
			mBatchProcessor.unregisterObserver(this);
			mBatchProcessor.destroy();
			mBatchProcessor = null;
		}

		if (mBatchSlidingPreviewRow != null)
		{
			mBatchSlidingPreviewRow.destroy();
		}
	}

	// ImageProcessorBatchObserver

	@Override
	public void onJobStart(ImageProcessorBatchHandler batchHandler, BatchItem item)
	{
		mBatchSlidingPreviewRow.realImageProcessStart(item.getInputFilename());
	}

	@Override
	public void onProgressChanged(ImageProcessorBatchHandler batchHandler, float progress)
	{
		// Progress is treated as a fraction where 1 means complete. For example, 0.42 becomes 42
		// and is then formatted into the mask.
		mProgressMessage.setText(String.format(maskP, formatPercent(progress * 100f)));
	}

	@Override
	public void onJobDone(ImageProcessorBatchHandler batchHandler, BatchItem item)
	{
		// A finished job frees its slot in the preview row and is added to the collected items.
		mBatchSlidingPreviewRow.realImageProcessEnd(item.getInputFilename());
		mBatchItems.add(item);
	}

	@Override
	public void onJobFailed(ImageProcessorBatchHandler batchHandler, BatchItem item, Throwable throwable)
	{
		// A failed job is handled exactly like a finished one: its slot is freed and the item is
		// still collected, so the callback list can include failures.
		mBatchSlidingPreviewRow.realImageProcessEnd(item.getInputFilename());
		mBatchItems.add(item);
	}

	@Override
	public void onPreviewReady(ImageProcessorBatchHandler batchHandler, BatchItem item, WDYBitmapBuffer original,
			WDYBitmapBuffer enhanced)
	{
		// Both buffers are converted to Android bitmaps so the row can show the original and the
		// enhanced image together.
		mBatchSlidingPreviewRow.enqueueNextPreview(WDYBitmapBuffer.createAndroidBitmap(original),
				WDYBitmapBuffer.createAndroidBitmap(enhanced));
	}

	@Override
	public void onAllJobsDone(ImageProcessorBatchHandler batchHandler)
	{
		mCpuMonitor.cancel();

		// The result is delivered only once the sliding animation ends, not when processing ends.
		// The callback is set before realImageProcessFinished so the row already holds it when it
		// is told processing is over.
		mBatchSlidingPreviewRow.setSlidingRowCallback(new BatchSlidingPreviewRow.SlidingRowCallback()
		{
			@Override
			public void onSlidingFinished()
			{
				if (mResultCallback != null)
				{
					mResultCallback.finished(mBatchItems, mImages);
				}
			}
		});
		// Forces the label to show 100% regardless of the last progress value reported.
		mProgressMessage.setText(String.format(maskP, formatPercent(1f * 100f)));
		mBatchSlidingPreviewRow.realImageProcessFinished();
	}
}
