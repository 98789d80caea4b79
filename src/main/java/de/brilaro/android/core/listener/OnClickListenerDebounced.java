package de.brilaro.android.core.listener;

import android.view.View;

import java.util.Date;

/**
 * Click listener that forwards a click only when more than 300 ms have passed since the last
 * forwarded one; clicks inside that window are dropped, not queued.
 */
public abstract class OnClickListenerDebounced implements View.OnClickListener{
	/** the minimum time in millisecond between upcoming click listener events */
	private static final long TIME_TO_DEBOUNCE = 300;

	/** the last time when the click listener was invoked */
	long mTime = 0;

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(final View view) {
		long newTime = new Date().getTime();

		// Zero means never invoked, so the first click always passes; the timestamp only moves
		// forward on forwarded clicks.
		if (mTime == 0 || ((newTime - mTime) > TIME_TO_DEBOUNCE)) {
			mTime = newTime;
			onClickDebounced(view);
		}
	}

	protected abstract void onClickDebounced(View v);
}
