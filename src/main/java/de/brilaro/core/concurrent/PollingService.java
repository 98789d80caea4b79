package de.brilaro.core.concurrent;

/**
 * Calls registered functions repeatedly on a thread of its own and hands their results to the
 * callbacks.
 */
public interface PollingService {

	/**
	 * @return the id of the registration, for {@link #unregister(long)}
	 */
	<Res> long registerAndRepeat(long repeatAfterMilliseconds, PollFunction<Res> function, PollCallback<Res> callback);

	boolean unregister(long id);

	void unregisterAll();

	void pause();

	void resume();

	void shutdown();
}
