package de.brilaro.core.io;

/**
 * A sink that wants to know how many bytes will arrive, e.g. to show progress.
 */
public interface ExpectedBytesConsumer {

	/**
	 * total is a long, so totals beyond the int range fit.
	 */
	void setExpectedTotalBytes(long total);
}
