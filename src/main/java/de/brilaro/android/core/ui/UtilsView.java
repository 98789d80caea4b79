package de.brilaro.android.core.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.brilaro.core.log.Log;

/**
 * Several helper functionalities which are related to view functions
 * 
 * 
 */
public class UtilsView {

	/**
	 * Close keyboard if there is any open and there is a view value to use for
	 * the close
	 * 
	 * @param ctx
	 *            Context from which the keyboard is to be closed
	 * @param view
	 *            View, which has an open keyboard
	 * @return true if keyboard was closed and false if not
	 */
	public static boolean closeOpenIME(Context ctx, View view) {

		// HIDE_NOT_ALWAYS leaves a keyboard open if the user opened it explicitly.
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returns false if the window token does not belong to the window holding input, or if no
		// keyboard was shown.
		boolean imeClosed = imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (!imeClosed) {
			Log.w(UtilsView.class, "was not able to close keyboard");
		} else {
			Log.w(UtilsView.class, "closed IME keyboard");
		}
		return imeClosed;
	}

}
