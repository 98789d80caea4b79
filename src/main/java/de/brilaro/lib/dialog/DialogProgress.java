package de.brilaro.lib.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.lib.widget.ViewHelper;

/**
 * 
 * This dialog shows a progressbar and a message. The progressbar can either be indeterminate or not.
 * 
 * 
 */
public class DialogProgress extends DialogSpeechBalloon {

	private ProgressBar mProgressBar;
	private LinearLayout mLLRoot;
	private TextView mTvMsg;
	private boolean mProgressIndeterminate = true;

	// applies the progress passed in arg1 of a message on the ui thread
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int total = msg.arg1;
			setProgress(total / 100f);
		}
	};

	/**
	 * Do not implement long runtime tasks / input / etc. pp. in here. Just create the view, the code is executed within
	 * the ui thread!!
	 * 
	 * @param context
	 */
	public DialogProgress(Context context) {
		super(context);
		init(context);
	}

	public DialogProgress(Context context, Rect target) {
		super(context, target);
		init(context);
	}

	public DialogProgress(Context context, View targetView) {
		super(context, targetView);
		init(context);
	}

	public DialogProgress(Context context, View targetView, DialogSpeechBallonConfig config) {
		super(context, targetView, config);
		init(context);
	}

	private void init(Context context) {
		// Switches from the default indeterminate bar to a horizontal bar; needs mLLRoot from
		// createContent.
		setIndeterminate(false);
		// Calls the no-op override below, so outside clicks keep their previous behavior.
		setCanceledOnClickOutside(false);
	}

	@Override
	public View createContent(Context context) {
		mLLRoot = new LinearLayout(context);
		mLLRoot.setOrientation(LinearLayout.HORIZONTAL);
		mLLRoot.setGravity(Gravity.CENTER);

		mProgressBar = createProgressbar(mProgressIndeterminate);
		mLLRoot.addView(mProgressBar);

		mTvMsg = new TextView(context);
		mTvMsg.setText("Hier kommt der text ...");
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = ViewHelper.dipToPix(context, 10);
		mLLRoot.addView(mTvMsg, params);
		return mLLRoot;
	}

	private ProgressBar createProgressbar(boolean indeterminate) {
		ProgressBar pb;
		if (indeterminate) {
			pb = new ProgressBar(getContext());
		} else {
			// The determinate bar uses 0..100, matching the scaling in setProgress.
			pb = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			pb.setMax(100);
		}
		pb.setIndeterminate(indeterminate);
		return pb;
	}

	/**
	 * Change the mode of the progressbar. UI Thread!!
	 * 
	 * @param indeterminate
	 */
	public void setIndeterminate(boolean indeterminate) {
		// Rebuilding only on a change avoids recreating the bar; the new bar is inserted before
		// the text when indeterminate, after it otherwise.
		if (indeterminate != mProgressIndeterminate) {
			mProgressIndeterminate = indeterminate;
			mLLRoot.removeView(mProgressBar);

			mProgressBar = createProgressbar(indeterminate);
			if (indeterminate) {
				mLLRoot.setOrientation(LinearLayout.HORIZONTAL);
				mLLRoot.addView(mProgressBar, 0);
				LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.leftMargin = ViewHelper.dipToPix(getContext(), 10);
				mTvMsg.setLayoutParams(params);
			} else {
				mLLRoot.setOrientation(LinearLayout.VERTICAL);
				// The horizontal bar fills the width below the text, with an 8dp gap above.
				LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.topMargin = ViewHelper.dipToPix(getContext(), 8);

				mLLRoot.addView(mProgressBar, params);
				params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.leftMargin = 0;
				mTvMsg.setLayoutParams(params);
			}
		}
	}

	/**
	 * If not indeterminate, set the progress as a fraction (0...1). UI Thread!
	 * 
	 * @param progress
	 */
	public void setProgress(float progress) {
		// A fraction of 0.42 becomes 42 of 100; values above 1 exceed the maximum.
		mProgressBar.setProgress((int) (progress * 100));
	}
	
	/**
	 * Secondary progress is not supported yet; this does nothing.
	 * 
	 * @param progress
	 */
	public void setSecondaryProgress(float progress) {
		// TODO Add support for secondary
	}

	@Override
	public void setCanceledOnClickOutside(boolean cancel) {
		// We disable this feature here. It won't hurt to set it to false anyway
	}

	public void setMessage(CharSequence msg) {
		mTvMsg.setText(msg);
	}

	public void setMessage(int resid) {
		mTvMsg.setText(resid);
	}

}
