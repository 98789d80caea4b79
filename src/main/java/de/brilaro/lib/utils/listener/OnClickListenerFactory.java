/*
 * Builds click listeners. notImplemented returns one that opens a new DialogInfo at targetView
 * with a fixed not-implemented message on each click.
 */
package de.brilaro.lib.utils.listener;

import android.content.Context;
import android.view.View;

import de.brilaro.lib.dialog.DialogInfo;
import de.brilaro.lib.dialog.DialogSpeechBallonConfig;

public class OnClickListenerFactory {

	public static View.OnClickListener notImplemented(final Context context, final View targetView, final DialogSpeechBallonConfig config) {
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh dialog is built on each click from the context, view and config captured
				// when the listener was created.
				DialogInfo dlgI = new DialogInfo(context, targetView, config);
				dlgI.setMessage("Sorry - I'm not implemented yet");
				dlgI.show();

			}
		};
		return l;
	}

}
