package de.brilaro.athentech.perfectlyclear.ui.views.benchmark;

import android.content.Context;

import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.lib.benchmark.BenchmarkEvaluator;
import de.brilaro.lib.benchmark.BenchmarkReport.ReportGroup;
import de.brilaro.lib.benchmark.BenchmarkReport.ReportItem;
import de.brilaro.lib.benchmark.MeasuredData;
import de.brilaro.lib.ip.ImageProcessorBatchHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the measurements of a batch encode: each job's speed in mega pixels per second (output
 * pixels over the job's total time), and in the evaluation group the average speed ("athen_mpps")
 * and the total time of all jobs.
 */
public class AthentechBenchmarkEvaluator extends BenchmarkEvaluator {
	public static final String ATHEN_MPPS = "athen_mpps";

	private final Context mContext;

	public AthentechBenchmarkEvaluator(Context context, List<ImageProcessorBatchHandler.BatchItem> items) {
		super(convert(items));
		mContext = context;
	}

	@Override
	protected void deriveMeasurements(MeasuredData data) {
		MeasuredData.Field w = data.getField(ImageProcessorBatchHandler.MEASURE_JOB_WIDTH);
		MeasuredData.Field h = data.getField(ImageProcessorBatchHandler.MEASURE_JOB_HEIGHT);
		MeasuredData.Field ms = data.getField(ImageProcessorBatchHandler.MEASURE_JOB_TOTAL);
		// Derived only when width, height and time are all present and the time is above 0, which
		// rules out division by zero; other jobs get no ATHEN_MPPS. Example: 4000 x 3000 =
		// 12,000,000 pixels in 2000 ms gives 6000 pixels per ms, which is 6 mega pixels per
		// second.
		if (w != null && h != null && ms != null && ms.getAsNumber() > 0) {
			// pixels per millisecond / 1000 = mega pixels per second
			data.putDouble(ATHEN_MPPS, w.getAsNumber() * h.getAsNumber() / ms.getAsNumber() / 1000d);
		}
	}

	@Override
	protected List<ReportItem> evaluate(List<MeasuredData> data) {
		ArrayList<ReportItem> res = new ArrayList<ReportItem>();
		// The order is the display order: average speed first, then total time.
		res.add(getAverage(data, ATHEN_MPPS));
		res.add(getSum(data, ImageProcessorBatchHandler.MEASURE_JOB_TOTAL));
		return res;
	}

	@Override
	protected String getGroupDisplayName(ReportGroup group, boolean derivedGroup) {
		if (derivedGroup) {
			return mContext.getString(RWrapper.string.athentech_view_benchmark_yourdevice);
		}
		// Group names are taken as paths, and only the last part is shown: "/a/b/photo.jpg"
		// becomes "photo.jpg".
		return new File(group.getGroupName()).getName();
	}
}
