/*
 * Progress callback for byte transfers: each ProgressBytes snapshot of transferred and total
 * counts is passed to a supplied function, and a volatile interrupt flag can be set from one
 * thread and polled by another through isInterrupted.
 */
package de.brilaro.core.lang;

public class ProgressByteStream implements ProgressCallback<ProgressByteStream.ProgressBytes> {
	private volatile boolean interrupted;
	private Function<ProgressBytes, Void> callback;

	public static final class ProgressBytes {
		private final long atTransferred;
		private final long atTotal;

		public ProgressBytes(long atTransferred, long atTotal) {
			this.atTransferred = atTransferred;
			this.atTotal = atTotal;
		}

		public long getTransferred() {
			return atTransferred;
		}

		public long getTotal() {
			return atTotal;
		}

	}

	public ProgressByteStream(boolean interrupted, Function<ProgressBytes, Void> callback) {
		this.interrupted = interrupted;
		this.callback = callback;
	}

	@Override
	public void interrupt() {
		this.interrupted = true;
	}

	@Override
	public boolean isInterrupted() {
		return interrupted;
	}

	@Override
	public void notifyProgress(ProgressBytes data) {
		// There is no null check here, so the callback given to the constructor must be non-null.
		callback.apply(data);
	}

}
