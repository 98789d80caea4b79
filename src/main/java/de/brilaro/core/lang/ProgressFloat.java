/*
 * Float progress callback that remembers the latest value for getProgress, forwards it to an
 * optional function, and keeps a volatile interrupt flag.
 */
package de.brilaro.core.lang;

public class ProgressFloat implements ProgressCallback<Float> {
	private volatile boolean mInterrupted;
	private volatile Float mProgress;
	private Function<Float, Void> mCallback;

	public ProgressFloat(Function<Float, Void> callback) {
		this.mCallback = callback;
	}

	@Override
	public void interrupt() {
		this.mInterrupted = true;
	}

	@Override
	public boolean isInterrupted() {
		return mInterrupted;
	}

	@Override
	public void notifyProgress(Float progress) {
		this.mProgress = progress;
		// A null callback is allowed; the value is still stored.
		if (mCallback != null) {
			mCallback.apply(progress);
		}
	}

	public Float getProgress() {
		return mProgress;
	}
}
