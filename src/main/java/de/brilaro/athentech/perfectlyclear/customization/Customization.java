/*
 * Declares what each client customization must supply: one plain config holder per view (start
 * screen, albums and photos, image bar, batch encoder, benchmark, about), filled with Android
 * resource ids, colour values and a link, plus a name and the default benchmark rankings. Views
 * read their config through the abstract getters; the activity, for one, passes getConfigStart to
 * the start view.
 */
package de.brilaro.athentech.perfectlyclear.customization;

import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.Ranking;
import de.brilaro.athentech.perfectlyclear.ui.views.encoder.BatchSlidingPreviewRow;

import java.util.List;

/**
 * Base of the app's customizations: each client fills the configs of the views with its own
 * resources, colours and texts.
 */
public abstract class Customization extends de.brilaro.lib.customization.Customization {

	/**
	 * Fields a client leaves unset stay 0; only the bottom logo has another default. There is one
	 * background per size, as the field names give them.
	 */
	public static class ConfigViewStart {
		public int drawableResBackground_1920x1200;
		public int drawableResBackground_320x512;
		public int drawableResBackground_512x320;
		public int drawableResBackground_750x1200;
		public int drawableResBackground_1200x750;
		public int drawableResCenterLogo;
		/**
		 * -1 shows no bottom logo.
		 */
		public int drawableResBottomLogo = -1;
		public int stringResSubtitle;
		public int subtitleMarginTopDIP;
		public int drawableResTooltipBtn;
	}

	public static class ConfigViewAlbumsPhotos {
		public int drawableResBackground;
		public int drawableResTooltipBtn;
	}

	public static class ConfigViewImageBar {
		public int drawableResBackground;
		public int drawableResTop;
		public int drawableOuterShadow;
		public int drawableResTooltipBtn;
	}

	/**
	 * Adds nothing; it gives the batch sliding preview row's config a name beside the other
	 * configs here.
	 */
	public static class ConfigViewBatchEncoder extends BatchSlidingPreviewRow.ConfigViewBatchEncoder {
	}

	public static class ConfigViewBenchmark {
		public int drawableResBackground;
		public int colorTitleText;
		public int drawableResTeaser;
		public int drawableResTeaserShadow;
		public int colorTeaserLeftFill;
		public int colorBevelResult;
		public int colorBevelResultCaption;
		public int colorBevelResultKeyText;
		public int drawableResResultField;
		public int colorRankNormal0;
		public int colorRankNormal1;
		public int colorRankMarked0;
		public int colorRankMarked1;
		public int drawableResWOWTeaser;
		public int colorWOWTeaserFill;
		public int colorWOWDialogBorder;
	}

	public static class ConfigViewAbout {
		public int colorDialogBorder;
		public int colorTeaserLeftFill;
		public int colorTitleText;
		public int drawableResBackground;
		public int drawableResTeaser;
		public int drawableResTeaserShadow;
		/**
		 * A plain string, unlike the resource ids and colours around it.
		 */
		public String wwwURL;
	}

	public abstract String getName();

	public abstract ConfigViewStart getConfigStart();

	public abstract ConfigViewAlbumsPhotos getConfigAlbumsPhotos();

	/**
	 * Supplies the ConfigViewImageBar.
	 */
	public abstract ConfigViewImageBar getConfigImageContainer();

	public abstract ConfigViewBatchEncoder getConfigBatchEncoder();

	public abstract ConfigViewBenchmark getConfigBenchmark();

	public abstract ConfigViewAbout getConfigViewAbout();

	public abstract List<Ranking> getDefaultRankings();
}
