/*
 * A scroll view over one vertical column: a tiled background, a teaser, and two bevel panels.
 * updateRankings refills the first panel from a list of rankings. updateUserStats refills the
 * second panel from a report's groups. Each update clears its panel first, so repeated calls
 * replace the old rows instead of adding to them.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.benchmark;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.lib.benchmark.BenchmarkReport;
import de.brilaro.lib.utils.Android;
import de.brilaro.lib.widget.ViewHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Benchmark result: a teaser, the ranking of devices by speed (fastest first, the user's device
 * marked, each bar as long as its share of the fastest), and the measurements of the user's photos.
 */
public class BenchmarkView extends ScrollView {
	private final Customization.ConfigViewBenchmark mConfig;
	private final LinearLayout mRankings;
	private final LinearLayout mUserStats;
	private final DecimalFormat mFormat;

	public BenchmarkView(Context context, Customization.ConfigViewBenchmark config) {
		super(context);
		mConfig = config;
		// The number format pattern comes from a string resource.
		mFormat = new DecimalFormat(Android.getRString(this, RWrapper.string.athentech_view_benchmark_dformat));

		BitmapDrawable bd = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
				config.drawableResBackground));
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		setBackgroundDrawable(bd);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		// A ScrollView takes a single child, so every part of the screen goes into this column.
		addView(content);

		content.addView(new TeaserImageView(context, config.drawableResTeaser, config.drawableResTeaserShadow,
				config.colorTeaserLeftFill), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewHelper.dipToPix(context, 70)));

		int margin = ViewHelper.dipToPix(context, 8);
		// The order of these calls puts the rankings above the user's measurements.
		mRankings = addPanel(content, margin);
		mUserStats = addPanel(content, margin);
	}

	/**
	 * Wraps a new vertical layout in a bevel panel coloured from the config and adds it full
	 * width, with margins on the left, top and right but none below. It returns the inner layout,
	 * which the update methods fill.
	 */
	private LinearLayout addPanel(LinearLayout content, int margin) {
		BevelPanelView bevel = new BevelPanelView(getContext());
		bevel.setBevelColor(mConfig.colorBevelResult);
		bevel.setCaptionColor(mConfig.colorBevelResultCaption);
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		bevel.addView(ll);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, margin, 0);
		content.addView(bevel, lp);
		return ll;
	}

	public void updateRankings(List<Ranking> rankings) {
		// The rankings are sorted on a copy, so the caller's list keeps its order.
		ArrayList<Ranking> sorted = new ArrayList<Ranking>(rankings);
		Collections.sort(sorted, new Comparator<Ranking>() {
			public int compare(Ranking lhs, Ranking rhs) {
				// The arguments are compared in reverse, which sorts the fastest first.
				return Double.compare(rhs.getValue(), lhs.getValue());
			}
		});
		// After sorting, the first value is the largest; an empty list gives 0.
		double max = sorted.isEmpty() ? 0 : sorted.get(0).getValue();

		mRankings.removeAllViews();
		for (Ranking r : sorted) {
			TextView tv = new TextView(getContext());
			tv.setText(r.getName() + "  " + mFormat.format(r.getValue()));
			tv.setTextColor(mConfig.colorTitleText);
			int pad = ViewHelper.dipToPix(getContext(), 6);
			tv.setPadding(pad, pad, pad, pad);
			// A marked ranking, such as the user's device, gets the marked pair of gradient
			// colours instead of the normal pair.
			GradientDrawable bar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, r.isMarked() ? new int[] {
					mConfig.colorRankMarked0, mConfig.colorRankMarked1 } : new int[] { mConfig.colorRankNormal0,
					mConfig.colorRankNormal1 });
			ClipDrawable clip = new ClipDrawable(bar, Gravity.LEFT, ClipDrawable.HORIZONTAL);
			// A ClipDrawable level runs from 0 to 10000 and shows that share of the bar from the
			// left. For example, with a maximum of 4.0 a value of 1.0 gives level 2500, a quarter
			// of the row. When the maximum is not positive, the level is 0 and no bar is drawn.
			clip.setLevel(max > 0 ? (int) (10000 * r.getValue() / max) : 0);
			tv.setBackgroundDrawable(clip);
			mRankings.addView(tv);
		}
	}

	public void updateUserStats(BenchmarkReport report) {
		mUserStats.removeAllViews();
		// Each report group adds one view, built by BenchmarkReport.createView.
		for (BenchmarkReport.ReportGroup group : report.getReportGroups()) {
			mUserStats.addView(BenchmarkReport.createView(getContext(), group));
		}
	}
}
