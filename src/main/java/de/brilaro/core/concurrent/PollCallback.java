package de.brilaro.core.concurrent;

/**
 * Receives the polled value of a {@link PollFunction}.
 */
public interface PollCallback<Res> {

	void onResult(Res result);
}
