/*
 * Makes the icon dialog show the platform alert icon. DialogIcon calls createIcon while it builds
 * its content.
 */
package de.brilaro.lib.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

/**
 * Simple dialog with an alert icon and an ok button.
 * 
 */
public class DialogError extends DialogIcon {

	public DialogError(Context context) {
		super(context);
	}

	public DialogError(Context context, View targetView) {
		super(context, targetView);
	}

	public DialogError(Context context, Rect target) {
		super(context, target);
	}

	public DialogError(Context context, View targetView, DialogSpeechBallonConfig config) {
		super(context, targetView, config);
	}

	@Override
	protected ImageView createIcon() {
		// Uses getContext because createIcon gets no context argument; a new view is returned on
		// each call.
		ImageView iv = new ImageView(getContext());
		iv.setImageResource(android.R.drawable.ic_dialog_alert);
		return iv;
	}
}
