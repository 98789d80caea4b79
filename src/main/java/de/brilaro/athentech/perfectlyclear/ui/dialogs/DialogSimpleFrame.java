/*
 * Builds a translucent dialog without a title bar. Its full-size root centres a wrap-content frame
 * whose rounded background has the border colour. The frame has a 3dp padding, so that colour
 * shows as a ring around whatever setContent puts inside.
 */
package de.brilaro.athentech.perfectlyclear.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.lib.widget.ViewHelper;

/**
 * A dialog that shows its content centred on the screen in a rounded frame of the given colour.
 */
public class DialogSimpleFrame extends Dialog {
	private final FrameLayout mFrame;

	public DialogSimpleFrame(Context context, int borderColor) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mFrame = new FrameLayout(context);
		GradientDrawable border = new GradientDrawable();
		border.setColor(borderColor);
		// The 8dp corner radius and the 3dp padding are converted to pixels for the screen's
		// density.
		border.setCornerRadius(ViewHelper.dipToPix(context, 8));
		mFrame.setBackgroundDrawable(border);
		int b = ViewHelper.dipToPix(context, 3);
		mFrame.setPadding(b, b, b, b);

		FrameLayout root = new FrameLayout(context);
		root.addView(mFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);
	}

	public void setContent(View content) {
		// Earlier content is removed first, so the frame always holds one child.
		mFrame.removeAllViews();
		mFrame.addView(content);
	}
}
