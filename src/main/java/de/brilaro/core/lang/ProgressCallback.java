package de.brilaro.core.lang;

/**
 * Receives the progress of a running job and lets the receiver ask the job to stop.
 */
public interface ProgressCallback<Progress> {

	void notifyProgress(Progress progress);

	/**
	 * Asks the job to stop; the job reads this with {@link #isInterrupted()}.
	 */
	void interrupt();

	/**
	 * Polled by the job, e.g. between upload writes; interrupt alone stops nothing.
	 */
	boolean isInterrupted();
}
