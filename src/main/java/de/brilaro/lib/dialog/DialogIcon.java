/*
 * Builds a speech-balloon dialog body with an icon on the left and, on the right, a message above
 * a row of buttons; subclasses supply the icon through createIcon. createContent creates the
 * message view, the button row and a default OK button that dismisses the dialog. setMessage,
 * setTextBtnOk and addButtons all write to those views, so they work only after createContent has
 * run.
 */
package de.brilaro.lib.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import de.brilaro.lib.widget.ViewHelper;

/**
 * Implement this class for showing some icon and an text message
 * 
 */
public abstract class DialogIcon extends DialogSpeechBalloon {

	private TextView mTvMsg;
	private Button mBtnOk;
	private LinearLayout mLLButtons;

	public DialogIcon(Context context) {
		super(context);
		init(context);
	}

	public DialogIcon(Context context, View targetView) {
		super(context, targetView);
		init(context);
	}

	public DialogIcon(Context context, Rect target) {
		super(context, target);
		init(context);
	}

	public DialogIcon(Context context, View targetView, DialogSpeechBallonConfig config) {
		super(context, targetView, config);
		init(context);
	}

	private void init(Context context) {

	}

	/**
	 * Returns this so calls can be chained after construction, as DialogInfo.create does.
	 */
	public DialogIcon setMessage(CharSequence msg) {
		mTvMsg.setText(msg);
		return this;
	}

	public DialogIcon setMessage(int resid) {
		mTvMsg.setText(resid);
		return this;
	}

	@Override
	public View createContent(Context context) {
		LinearLayout llHor = new LinearLayout(context);
		llHor.setOrientation(LinearLayout.HORIZONTAL);
		// Top gravity aligns the icon with the top of the text column instead of centering it
		// vertically.
		llHor.setGravity(Gravity.TOP);
		ImageView iv = createIcon();
		// The 6 dip top padding shifts the top-aligned icon down relative to the message.
		iv.setPadding(0, ViewHelper.dipToPix(context, 6), 0, 0);
		llHor.addView(iv);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		// Right gravity pushes the button row to the right edge of the column.
		ll.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Leaves a 10 dip gap between the icon and the text column.
		params.leftMargin = ViewHelper.dipToPix(context, 10);
		llHor.addView(ll, params);

		mTvMsg = new TextView(context);
		// This default text stays until setMessage replaces it.
		mTvMsg.setText("Hier kommt der text ...");
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll.addView(mTvMsg, params);

		mLLButtons = new LinearLayout(context);
		mLLButtons.setOrientation(LinearLayout.HORIZONTAL);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Leaves a 10 dip gap between the message and the buttons.
		params.topMargin = ViewHelper.dipToPix(context, 10);
		ll.addView(mLLButtons, params);

		mBtnOk = new Button(context);
		mBtnOk.setText(android.R.string.ok);
		// The 80 dip minimum matches the width addButtons gives custom buttons, so all buttons
		// line up evenly.
		mBtnOk.setMinimumWidth(ViewHelper.dipToPix(context, 80));
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});
		mLLButtons.addView(mBtnOk, params);

		return llHor;
	}

	/**
	 * Add custom buttons to the dialog and observe its clicks by implementing a click listener. You can also dismiss
	 * the dialog by implementing this behaviour
	 */
	public void addButtons(Button... btns) {
		// A single LayoutParams instance is shared by every added button; the 6 dip left margin
		// separates each one from the button before it. Buttons are appended after OK in argument
		// order, and an empty call adds nothing.
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = ViewHelper.dipToPix(getContext(), 6);

		for (Button btn : btns) {
			btn.setMinimumWidth(ViewHelper.dipToPix(getContext(), 80));
			mLLButtons.addView(btn, params);
		}
	}

	public void setTextBtnOk(String text) {
		mBtnOk.setText(text);
	}

	public void setTextBtnOk(int resid) {
		mBtnOk.setText(resid);
	}

	/**
	 * Called once from createContent; it should return a view without a parent, because the view
	 * is added to the row right away.
	 */
	protected abstract ImageView createIcon();

}
