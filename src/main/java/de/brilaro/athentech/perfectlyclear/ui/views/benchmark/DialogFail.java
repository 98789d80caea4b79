package de.brilaro.athentech.perfectlyclear.ui.views.benchmark;

import android.content.Context;

import de.brilaro.athentech.perfectlyclear.customization.Customization;

/**
 * The result overview shown when some photos could not be saved: the result message above one
 * panel per failed item.
 */
public class DialogFail extends DialogResultOverView {

	/**
	 * mView is only touched after super returns, once the base constructor has run.
	 */
	public DialogFail(Context context, Customization.ConfigViewBenchmark config, String msg) {
		super(context, config);
		mView.setMessage(msg);
	}
}
