package de.brilaro.android.views;

import android.os.Handler;
import android.view.View;

/***
 * Click listener that ignores further clicks on a view until the debounce interval has passed.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener {

	public static final int DEFAULT_DEBOUNCE_INTERVAL = 1000;

	private boolean mDisableWhileDebouncing = true;

	private boolean mResetDebounceOnEvent = false;

	private long mDebounceInterval = DEFAULT_DEBOUNCE_INTERVAL;

	private boolean mPendingClick;

	public DebouncedOnClickListener() {
	}

	public DebouncedOnClickListener(boolean disableWhileDebouncing) {
		mDisableWhileDebouncing = disableWhileDebouncing;
	}

	public DebouncedOnClickListener(long debounceInterval, boolean disableWhileDebouncing, boolean resetDebounceOnEvent) {
		mDisableWhileDebouncing = disableWhileDebouncing;
		mDebounceInterval = debounceInterval;
		mResetDebounceOnEvent = resetDebounceOnEvent;
	}

	/**
	 * This method can be safely called twice in cases of fast clicks prior to
	 * the view being disabled.
	 */
	@Override
	public final void onClick(final View v) {
		// A view that is not attached to a window has no handler, so the click is dropped and no
		// debounce state is changed.
		Handler handler = v.getHandler();
		if (handler == null) {
			return;
		}
		// While a click is pending, further clicks never reach onClicked; with reset enabled each
		// one pushes the end of the interval out again.
		if (mPendingClick) {
			if (mResetDebounceOnEvent) {
				handler.removeCallbacks(mRemovePendingClick);
				handler.postDelayed(mRemovePendingClick, mDebounceInterval);
			}
			return;
		}
		mPendingClick = true;
		// In disabling mode the re-enable runnable is anonymous, so the reset branch above cannot
		// cancel it and only adds a second clear of the pending flag.
		if (mDisableWhileDebouncing) {
			v.setEnabled(false);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					v.setEnabled(true);
					mPendingClick = false;
				}
			}, mDebounceInterval);
		} else {
			handler.postDelayed(mRemovePendingClick, mDebounceInterval);
		}
		// The flag is set and the delayed clear is posted before onClicked runs, so a click
		// arriving during onClicked is ignored.
		onClicked(v);
	}

	/**
	 * Kept as one instance so removeCallbacks can cancel the earlier post when the interval is
	 * reset.
	 */
	private Runnable mRemovePendingClick = new Runnable() {
		@Override
		public void run() {
			mPendingClick = false;
		}
	};

	/**
	 * Replaces onClick, debouncing has been taking care of.
	 * 
	 * @see View.OnClickListener#onClick(android.view.View)
	 * 
	 * @param view
	 *            The view that was clicked.
	 */
	public abstract void onClicked(View view);
}
