/*
 * Supplies one client's branding for the app by overriding the Customization getters. Each
 * per-screen config object is filled with drawable, string and color resources on its first
 * request and kept in a field, so later calls return that same instance and any field a caller
 * changes on it stays changed. The About config copies its dialog border color from the benchmark
 * config, so requesting About first also builds and caches the benchmark config. The default
 * ranking list is not cached and is rebuilt on each call.
 */
package de.brilaro.athentech.perfectlyclear.customization.clients;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.Ranking;
import de.brilaro.lib.dialog.DialogSpeechBallonConfig;

import java.util.ArrayList;
import java.util.List;

public class CustPerfectlyClear extends Customization {

	@Override
	public String getName() {
		return "Sample Vendor Enhance";
	}
	
	/**
	 * Unlike the other cache fields this one is protected, so a subclass that assigns it before
	 * the first getConfigStart call gets its own object returned untouched, with none of the
	 * fields below applied.
	 */
	protected ConfigViewStart mConfigViewStart;

	@Override
	public ConfigViewStart getConfigStart() {
		if(mConfigViewStart != null) {
			return mConfigViewStart;
		}
		mConfigViewStart = new ConfigViewStart();
		mConfigViewStart.drawableResBackground_1920x1200 = R.drawable.athentech_start_background_1920x1200;
		mConfigViewStart.drawableResBackground_320x512 = R.drawable.athentech_start_background_320x512;
		mConfigViewStart.drawableResBackground_512x320 = R.drawable.athentech_start_background_512x320;
		mConfigViewStart.drawableResBackground_750x1200 = R.drawable.athentech_start_background_750x1200;
		mConfigViewStart.drawableResBackground_1200x750 = R.drawable.athentech_start_background_1200x750;
		mConfigViewStart.drawableResCenterLogo = R.drawable.athentech_start_centerlogo;
		mConfigViewStart.stringResSubtitle = R.string.athentech_view_start_subtitle;
		// The same tooltip drawable is also given to the albums/photos and image bar configs.
		mConfigViewStart.drawableResTooltipBtn = R.drawable.athentech_tooltip_btn;
		return mConfigViewStart;
	}

	private ConfigViewAlbumsPhotos mConfigViewAlbumsPhotos;
	@Override
	public ConfigViewAlbumsPhotos getConfigAlbumsPhotos() {
		if(mConfigViewAlbumsPhotos != null) {
			return mConfigViewAlbumsPhotos;
		}
		mConfigViewAlbumsPhotos = new ConfigViewAlbumsPhotos();
		mConfigViewAlbumsPhotos.drawableResBackground = R.drawable.athentech_albumsphotos_background;
		mConfigViewAlbumsPhotos.drawableResTooltipBtn = R.drawable.athentech_tooltip_btn;
		return mConfigViewAlbumsPhotos;
	}

	private ConfigViewImageBar mConfigViewImageContainer;
	@Override
	public ConfigViewImageBar getConfigImageContainer() {
		if(mConfigViewImageContainer != null) {
			return mConfigViewImageContainer;
		}
		mConfigViewImageContainer = new ConfigViewImageBar();
		mConfigViewImageContainer.drawableResBackground = R.drawable.athentech_imagecontainer_background;
		mConfigViewImageContainer.drawableResTop = R.drawable.athentech_imagecontainer_top;
		mConfigViewImageContainer.drawableOuterShadow = R.drawable.athentech_imagecontainer_outershadow;
		mConfigViewImageContainer.drawableResTooltipBtn = R.drawable.athentech_tooltip_btn;
		return mConfigViewImageContainer;
	}

	private ConfigViewBatchEncoder mConfigViewBatchEncoder;
	@Override
	public ConfigViewBatchEncoder getConfigBatchEncoder() {
		// Same cache-on-first-call rule as the getters above, written as a guard around the fill,
		// so the field values are assigned only once per instance.
		if(mConfigViewBatchEncoder == null) {
			mConfigViewBatchEncoder = new ConfigViewBatchEncoder();
			mConfigViewBatchEncoder.colorPreviewFrameBorder = 0xFF989898;
			// Reuses the albums/photos background rather than having a drawable of its own.
			mConfigViewBatchEncoder.drawableResBackground = R.drawable.athentech_albumsphotos_background;
		}
		return mConfigViewBatchEncoder;
	}

	private ConfigViewBenchmark mConfigViewBenchmark;
	@Override
	public ConfigViewBenchmark getConfigBenchmark() {
		if (mConfigViewBenchmark == null) {
			mConfigViewBenchmark = new ConfigViewBenchmark();
			// Shares the image container background; the About config reuses this background and
			// both teaser drawables.
			mConfigViewBenchmark.drawableResBackground = R.drawable.athentech_imagecontainer_background;
			mConfigViewBenchmark.colorTitleText = 0xFFFFFFFF;
			mConfigViewBenchmark.drawableResTeaser = R.drawable.athentech_benchmark_teaserbar;
			mConfigViewBenchmark.drawableResTeaserShadow = R.drawable.athentech_benchmark_teaserbar_shadow;
			mConfigViewBenchmark.colorTeaserLeftFill = 0xFF183D68;
			mConfigViewBenchmark.colorBevelResult = 0x66FFFFFF;
			mConfigViewBenchmark.colorBevelResultCaption = 0xFFFFFFFF;
			mConfigViewBenchmark.colorBevelResultKeyText = 0xFFAAAAAA;
			mConfigViewBenchmark.drawableResResultField = R.drawable.athentech_benchmark_resultfield;
			mConfigViewBenchmark.colorRankNormal0 = 0x00000000;
			mConfigViewBenchmark.colorRankNormal1 = 0xFF4B70CF;
			mConfigViewBenchmark.colorRankMarked0 = 0x00000000;
			mConfigViewBenchmark.colorRankMarked1 = 0xFFE3AA22;
			mConfigViewBenchmark.drawableResWOWTeaser = R.drawable.athentech_benchmark_speedometerteaser;
			mConfigViewBenchmark.colorWOWTeaserFill = 0xFF000000;
			mConfigViewBenchmark.colorWOWDialogBorder = 0xFF0063A8;
		}
		return mConfigViewBenchmark;
	}

	private ConfigViewAbout mConfigViewAbout;
	@Override
	public ConfigViewAbout getConfigViewAbout() {
		if(mConfigViewAbout == null) {
			mConfigViewAbout = new ConfigViewAbout();
			// Reads the value through getConfigBenchmark so the benchmark config exists first; if
			// a caller changed colorWOWDialogBorder before About was first built, About takes that
			// changed value, but later changes are not copied.
			mConfigViewAbout.colorDialogBorder = getConfigBenchmark().colorWOWDialogBorder;
			mConfigViewAbout.colorTeaserLeftFill = 0xFF183D68;
			mConfigViewAbout.colorTitleText = 0xFFFFFFFF;
			mConfigViewAbout.drawableResBackground = R.drawable.athentech_imagecontainer_background;
			mConfigViewAbout.drawableResTeaser = R.drawable.athentech_benchmark_teaserbar;
			mConfigViewAbout.drawableResTeaserShadow = R.drawable.athentech_benchmark_teaserbar_shadow;
			mConfigViewAbout.wwwURL = "http://www.imaging-vendor.example";
		}
		return mConfigViewAbout;
	}

	@Override
	public List<Ranking> getDefaultRankings() {
		// A new list on every call, so a caller can add to or sort it without affecting the next
		// caller. The four entries are in descending order of their first value, 6.08, 2.123, 0.53
		// and 0.13, and all pass false as the third argument.
		ArrayList<Ranking> res = new ArrayList<Ranking>();
		res.add(new Ranking(6.08f, "NVIDIA Tegra 3", false));
		res.add(new Ranking(2.123f, "Sony Tablet S", false));
		res.add(new Ranking(0.53f, "Samsung Galaxy Tab", false));
		res.add(new Ranking(0.13f, "Huawei Ideos X3", false));		
		return res;
	}

	private DialogSpeechBallonConfig mConfigDialogSpeechBalloon;
	@Override
	public DialogSpeechBallonConfig getConfigDialogSpeechBallon() {
		if(mConfigDialogSpeechBalloon != null) {
			return mConfigDialogSpeechBalloon;
		}
		// No fields are assigned, so the balloon uses whatever values DialogSpeechBallonConfig
		// sets on construction; it is still cached so every caller shares one instance.
		mConfigDialogSpeechBalloon = new DialogSpeechBallonConfig();
		return mConfigDialogSpeechBalloon;
	}
	
}
