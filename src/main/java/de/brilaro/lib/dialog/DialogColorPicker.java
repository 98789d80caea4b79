/*
 * Shows a grid of color swatches in a speech-balloon dialog and records the color the user taps.
 * createContent builds a six-column GridView backed by AdapterColorPicker. A tap stores the
 * adapter item at that position in mColor and dismisses the dialog, after which getColor returns
 * it. If the dialog closes without a tap, getColor reports 0.
 */
package de.brilaro.lib.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import de.brilaro.lib.ui.adapter.AdapterColorPicker;
import de.brilaro.lib.widget.ViewHelper;

/**
 * 
 * A quick and dirty color picker. Very basic and small only
 * 
 */
public class DialogColorPicker extends DialogSpeechBalloon {

	/**
	 * Holds the last tapped color as the adapter supplied it; it stays at the int default 0 until
	 * a swatch is tapped.
	 */
	private int mColor;

	public DialogColorPicker(Context context) {
		super(context);
		init(context);
	}

	public DialogColorPicker(Context context, View targetView) {
		super(context, targetView);
		init(context);
	}

	public DialogColorPicker(Context context, Rect target) {
		super(context, target);
		init(context);
	}

	public DialogColorPicker(Context context, View targetView, DialogSpeechBallonConfig config) {
		super(context, targetView, config);
		init(context);
	}

	private void init(Context context) {

	}

	@Override
	public View createContent(Context context) {
		GridView gridViewColors = new GridView(context);
		gridViewColors.setNumColumns(6);
		// The 4 dip gaps are converted to pixels for the current screen density, in both
		// directions.
		gridViewColors.setVerticalSpacing(ViewHelper.dipToPix(context, 4));
		gridViewColors.setHorizontalSpacing(ViewHelper.dipToPix(context, 4));
		final AdapterColorPicker adapter = new AdapterColorPicker(context);
		gridViewColors.setAdapter(adapter);
		gridViewColors.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast assumes the adapter returns Integer items; it unboxes to int before
				// dismiss, so the color is set by the time the dialog closes.
				mColor = (Integer) adapter.getItem(position);
				dismiss();
				
			}
		});
		return gridViewColors;
	}

	/**
	 * returns the choosen color. Check this only when the dialog has been dismissed
	 */
	public int getColor() {
		return mColor;
	}

}
