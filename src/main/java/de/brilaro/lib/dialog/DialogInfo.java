package de.brilaro.lib.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

/**
 * Simple dialog with a info mark and an ok button.
 * 
 */
public class DialogInfo extends DialogIcon {

	public DialogInfo(Context context) {
		super(context);
	}

	public DialogInfo(Context context, View targetView) {
		super(context, targetView);
	}

	public DialogInfo(Context context, Rect target) {
		super(context, target);
	}

	public DialogInfo(Context context, View targetView, DialogSpeechBallonConfig config) {
		super(context, targetView, config);
	}

	@Override
	protected ImageView createIcon() {
		// Uses the platform info drawable.
		ImageView iv = new ImageView(getContext());
		iv.setImageResource(android.R.drawable.ic_dialog_info);
		return iv;
	}

	/**
	 * Create a new standalone infodialog with this message, without a target view
	 * 
	 * @param context
	 * @param message
	 * @return the new dialog
	 */
	public static DialogInfo create(Context context, String message) {
		// Relies on the content already being built by the constructor, otherwise setMessage would
		// fail.
		DialogInfo dlg = new DialogInfo(context);
		dlg.setMessage(message);
		return dlg;
	}

}
