package com.flurry.android;

/**
 * Stand-in for the Flurry analytics agent (an outside analytics service that can't be had here):
 * only the call the app makes, and it sends nothing.
 */
public final class FlurryAgent
{
	private FlurryAgent()
	{
	}

	public static void logEvent(String eventId)
	{
	}
}
