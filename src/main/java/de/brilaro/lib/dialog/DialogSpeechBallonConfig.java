package de.brilaro.lib.dialog;

import de.brilaro.lib.RWrapper;

/**
 * Holds information about the used drawables. You might create your own config class and provde it to the dialogs.
 * Default includes the std app paths
 */
public class DialogSpeechBallonConfig {

	public int drawableResBackground = RWrapper.drawable.dialog_speechballoon_bg;
	public int drawableResArrowTopLeft = RWrapper.drawable.dialog_speechballoon_arrow_topleft;
	public int drawableResArrowTopRight = RWrapper.drawable.dialog_speechballoon_arrow_topright;
	public int drawableResArrowBottomRight = RWrapper.drawable.dialog_speechballoon_arrow_bottomright;
	public int drawableResArrowBottomLeft = RWrapper.drawable.dialog_speechballoon_arrow_bottomleft;

	/**
	 * -1 appears to be the default translation value; the null config uses 0 instead.
	 */
	public int intArrowTranslation = -1;

	public DialogSpeechBallonConfig() {

	}

	/**
	 * The argument order is top left, top right, bottom left, bottom right, differing from the
	 * field order.
	 */
	public DialogSpeechBallonConfig(int resBackground, int resArrowTopLeft, int resArrowTopRight, int resArrowBottomLeft,
			int resArrowBottomRight, int arrowTranslation) {
		drawableResBackground = resBackground;
		drawableResArrowTopLeft = resArrowTopLeft;
		drawableResArrowTopRight = resArrowTopRight;
		drawableResArrowBottomLeft = resArrowBottomLeft;
		drawableResArrowBottomRight = resArrowBottomRight;
		intArrowTranslation = arrowTranslation;
	}

	/**
	 * Creates null resources which should stand for no rendered frame and no arrow and no auto calculation
	 */
	public static DialogSpeechBallonConfig createNullConfig() {
		DialogSpeechBallonConfig res = new DialogSpeechBallonConfig();
		res.drawableResBackground = -1;
		res.drawableResArrowTopLeft = -1;
		res.drawableResArrowTopRight = -1;
		res.drawableResArrowBottomLeft = -1;
		res.drawableResArrowBottomRight = -1;
		res.intArrowTranslation = 0;
		return res;
	}

}
