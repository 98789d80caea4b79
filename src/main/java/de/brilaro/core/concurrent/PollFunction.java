package de.brilaro.core.concurrent;

/**
 * The value a {@link PollingService} polls; functions that are equal share one poll.
 */
public interface PollFunction<Res> {

	/**
	 * Equal functions share one poll, so implementations need matching equals and hashCode.
	 */
	Res call() throws Exception;
}
